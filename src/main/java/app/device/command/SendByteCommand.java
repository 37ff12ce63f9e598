/*
 * Sends one chunk of major, minor and a fixed value byte; its result type is Void.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

public final class SendByteCommand extends PayloadFrame<Void> {
    public final byte value2;

    public SendByteCommand(byte major, byte minor, byte value2) {
        super(major, minor);
        this.value2 = value2;
    }

    @Override
    public byte[] encodeChunk(int eventCounter, byte major, byte minor) {
        // eventCounter is not used, so every chunk repeats the same three bytes.
        return new byte[]{major, minor, value2};
    }

}
