/*
 * Sends a fixed four-byte frame whose third byte is 0x00 when enabled and 0x01 when disabled;
 * getStep always returns 1 and decode returns null.
 */
package app.device.command;

import app.protocol.frame.LongFrame;

public final class ToggleCommand extends LongFrame {

    public final boolean enabled;

    public ToggleCommand(short command, boolean enabled) {
        super(command);
        this.enabled = enabled;
    }

    @Override
    public int getStep() {
        return 1;
    }

    @Override
    public byte[] encode() {
        return new byte[]{0x01, 0x06, (byte) (enabled ? 0x00 : 0x01), 0x00};
    }

    @Override
    public Object decode(byte[] raw) {
        return null;
    }
}
