/*
 * Returns everything after the two header bytes as a default-charset string; a two-byte reply
 * yields an empty string.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 文本解析器，不定长，2字节命令头+内容体
 */
public final class TextParser extends PayloadFrame {

    public TextParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return new String(raw, 2, raw.length - 2);
    }

}
