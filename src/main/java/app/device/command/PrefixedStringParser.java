/*
 * Reads a length from byte 2 and builds a default-charset string from that many bytes starting at
 * byte 3; length 5 takes bytes 3-7.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 带长度前缀的字符串值解析器
 */
public final class PrefixedStringParser extends PayloadFrame {
    public PrefixedStringParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return new String(raw, 2 + 1, raw[2]);
    }
}
