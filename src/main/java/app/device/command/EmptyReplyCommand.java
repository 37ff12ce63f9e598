/*
 * Acknowledged command whose replies carry nothing to keep: each chunk it sends is major, minor
 * and a zero byte, replies are ignored and the result is always null.
 */
package app.device.command;

import app.protocol.frame.DataFrame.AckFrame;

public final class EmptyReplyCommand extends AckFrame {

    public EmptyReplyCommand(byte major, byte minor, int timeoutMillis) {
        super(major, minor, timeoutMillis);
    }

    @Override
    public boolean isEnd(byte[] payload) {
        // The exchange counts as finished once the third payload byte is zero.
        return payload[2] == 0;
    }

    @Override
    public void handleReply(byte[] reply) {
        // nothing
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public byte[] encodeChunk(int eventCounter, byte major, byte minor) {
        // eventCounter is not used, so every chunk is the same three bytes.
        return new byte[]{major, minor, 0x00};
    }
}
