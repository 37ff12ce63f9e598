/*
 * Receive-only frame matched by header and type. parse and feed decode each incoming frame and
 * return 1, and the send-side methods throw IllegalStateException.
 */
package app.protocol.frame;

public class SimpleFrame<T> extends FrameCodec<T> {

    public final byte type;

    public T result;

    public SimpleFrame(byte header, byte type) {
        super(header);
        this.type = type;
    }

    @Override
    public boolean matches(final byte[] data) {
        return data[0] == header && data[1] == type;
    }

    @Override
    public byte[] nextChunk(int mtu) {
        throw new IllegalStateException("do not call the method");
    }

    @Override
    public int parse(final byte[] serialData) {
        result = decode(serialData);
        return 1;
    }

    @Override
    public int feed(final byte[] serialData) {
        result = decode(serialData);
        return 1;
    }

    @Override
    public boolean isCheckpoint() {
        throw new IllegalStateException("do not call the method");
    }

    @Override
    public boolean isDone() {
        throw new IllegalStateException("do not call the method");
    }

    public T decode(final byte[] data) {
        // throw null raises a NullPointerException, so a result comes only from a subclass that
        // overrides decode.
        throw null;
    }

    @Override
    public T getResult() {
        return result;
    }

    @Override
    public int getStep() {
        return 0;
    }
}
