/*
 * Builds a six-byte bind request with the sub-command in its last byte, and decodes the reply's
 * result code plus an optional version and random data.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGBindResult;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 绑定结果解析器
 */
public final class BindResultParser extends PayloadFrame {

    public final byte subCommand;

    public BindResultParser(byte commandType, byte command, byte subCommand) {
        super(commandType, command);
        this.subCommand = subCommand;
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return new byte[]{
                commandType, command,
                -13, 0,
                0, subCommand,
        };
    }


    @Override
    public Object decode(byte[] raw) {
        TGBindResult bindResult = new TGBindResult();
        bindResult.setResult(raw[2]);
        // raw[3] is the random data's length; when it is 0, neither version nor data is set. With
        // raw[3] = 4, the default-charset string comes from bytes 5 to 8.
        if (raw[3] != 0) {
            bindResult.setEncryptedVersion(raw[4]);
            bindResult.setRandomData(new String(raw, 5, raw[3]));
        }
        return bindResult;
    }
}
