/*
 * A response frame built from the command alone; it returns byte 2 sign-extended, so 0xFF yields
 * -1.
 */
package app.device.command;

import app.protocol.frame.CommandFrame.ResponseFrame;

/**
 * 单字节标识解析器
 */
public final class SingleByteFlagParser extends ResponseFrame {

    public SingleByteFlagParser(byte command) {
        super(command);
    }

    @Override
    public Object decode(byte[] raw) {
        return (int) raw[2];
    }
}
