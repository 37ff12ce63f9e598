/*
 * Decodes a reply to its third payload byte as a signed int code, so 0xFF yields -1.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

public final class ResultCodeCommand extends PayloadFrame {

    public ResultCodeCommand(byte major, byte minor, int timeoutMillis) {
        super(major, minor, timeoutMillis);
    }

    @Override
    public Object decode(byte[] payload) {
        return (int) payload[2];
    }
}
