/*
 * Returns byte 2 of the reply as a sign-extended int, so 0xFF yields -1 rather than 255.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 单字节标识解析器
 */
public final class ByteResultParser extends PayloadFrame {

    public ByteResultParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public Object decode(byte[] raw) {
        return (int) raw[2];
    }
}
