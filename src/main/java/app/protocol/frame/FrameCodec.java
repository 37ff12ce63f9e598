/*
 * Common base for frame codecs. Senders call nextChunk until isDone, and incoming data goes
 * through matches and then parse, which delegates to feed and keeps its return value in state,
 * where 1 means complete.
 */
package app.protocol.frame;

public abstract class FrameCodec<T> {

    public final byte header;
    /**
     * Holds the last value returned by feed.
     */
    public int state;
    public final int version;

    public FrameCodec(byte header) {
        this(header, 1);
    }

    public FrameCodec(byte header, int version) {
        this.header = header;
        this.version = version;
    }

    public abstract boolean matches(final byte[] data);

    public abstract byte[] nextChunk(int mtu);

    public abstract int feed(final byte[] serialData);

    public boolean isCheckpoint() {
        return true;
    }

    public abstract boolean isDone();

    // Once state 1 (complete) is reached, further data is ignored.
    public int parse(final byte[] serialData) {
        if (state == 1) {
            return state;
        }
        return state = feed(serialData);
    }

    public abstract T getResult();

    public abstract int getStep();
}
