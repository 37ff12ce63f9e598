/*
 * Sends a four-byte switch setting {1, 1, x, 0}; decode yields no result.
 */
package app.device.command;

import app.protocol.frame.LongFrame;

public final class SetAutoSwitchCommand extends LongFrame {

    public final boolean on;

    public SetAutoSwitchCommand(short opcode, boolean isOn) {
        super(opcode);
        this.on = isOn;
    }

    @Override
    public byte[] encode() {
        byte a = 0x01;
        byte c = 0x01;
        // 1 XOR the flag makes on send {1, 1, 0, 0} and off send {1, 1, 1, 0}.
        return new byte[]{a, c, (byte) (c ^ (on ? (byte) 0x01 : (byte) 0)), (byte)0x00};
    }

    @Override
    public int getStep() {
        return 1;
    }

    @Override
    public Object decode(byte[] page) {
        return null;
    }
}
