/*
 * Returns byte 2 masked to 0-255, so 0xFF gives 255 rather than -1.
 */
package app.device.command;

import app.protocol.frame.SimpleFrame;

/**
 * 无符号字节解析器
 */
public final class UnsignedByteParser extends SimpleFrame {

    public UnsignedByteParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return raw[2] & 0xFF;
    }
}
