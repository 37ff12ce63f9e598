/*
 * Returns byte 2 sign-extended to int, so 0x80 gives -128 and 0x7F gives 127.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 有符号字节解析器
 */
public final class SignedByteParser extends PayloadFrame {

    public SignedByteParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return (int) raw[2];
    }
}
