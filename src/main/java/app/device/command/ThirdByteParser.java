/*
 * Returns byte 3, the fourth byte, sign-extended to int; byte 2 is skipped, and 0xFF gives -1.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 取下标为3的字节值
 */
public final class ThirdByteParser extends PayloadFrame {
    public ThirdByteParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return (int) raw[3];
    }
}
