/*
 * Returns byte 2 as a signed int; any value from 0x80 up is negative, so 0xFE, for example,
 * becomes -2.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 有符号字节解析器
 */
public final class SignedByteResultParser extends PayloadFrame {

    public SignedByteResultParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return (int) raw[2];
    }
}
