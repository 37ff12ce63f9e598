/*
 * Sends a four-byte switch setting {1, 5, x, 0}; decode yields no result.
 */
package app.device.command;

import app.protocol.frame.LongFrame;

public final class SetAutoMeasureSwitchCommand extends LongFrame {
    public final boolean on;

    public SetAutoMeasureSwitchCommand(short opcode, boolean isOn) {
        super(opcode);
        this.on = isOn;
    }

    @Override
    public byte[] encode() {
        byte a = (byte) 0x01;
        byte b = (byte) 0x05;
        byte c = (byte) 0x01;
        // 1 XOR the flag gives 0 when on and 1 when off, so on sends {1, 5, 0, 0} and off sends
        // {1, 5, 1, 0}.
        return new byte[]{a, b, (byte) (c ^ ((on)? (byte) 0x01 : (byte) 0)), 0x00};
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
