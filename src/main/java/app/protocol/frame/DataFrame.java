/*
 * Frame variants whose header and type bytes are both supplied by the caller, and whose nextChunk
 * delegates to encodeChunk. ChunkedFrame splits a byte array into fixed 20-byte chunks and counts
 * replies against the chunks sent. PayloadFrame sends header, type and a little-endian buffer
 * once, then decodes a single reply. AckFrame sends once, then passes each reply to handleReply
 * until isEnd recognises a closing frame.
 */
package app.protocol.frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class DataFrame<T> extends FrameCodec<T> {

    public final byte type;

    public DataFrame(byte header, byte type) {
        super(header);
        this.type = type;
    }

    public DataFrame(byte header, byte type, int version) {
        super(header, version);
        this.type = type;
    }

    @Override
    public boolean matches(byte[] data) {
        return data[0] == header && data[1] == type;
    }

    public abstract byte[] encodeChunk(int mtu, byte header, byte type);

    public static class ChunkedFrame extends DataFrame {
        public int chunkIndex = 0;
        public boolean done = false;
        public byte[] data;
        public int receivedCount = 0;

        public ChunkedFrame(byte header, byte type) {
            super(header, type);
        }

        @Override
        public byte[] nextChunk(int mtu) {
            byte[] chunk = encodeChunk(mtu, header, type);
            // chunk[2] holds the total chunk count, and chunkIndex has already been advanced, so
            // done becomes true with the last chunk.
            done = chunkIndex == chunk[2];
            return chunk;
        }

        @Override
        public int feed(byte[] serialData) {
            receivedCount++;
            // Returns 1 once the number of replies equals the number of chunks sent so far, and 2
            // otherwise so the frame keeps waiting.
            return receivedCount != chunkIndex ? 2 : 1;
        }

        @Override
        public boolean isDone() {
            return done;
        }

        // Each chunk: header, type, chunk count, 1-based index, up to 16 data bytes.
        @Override
        public byte[] encodeChunk(int mtu, byte header, byte type) {
            if (data != null) {
                int dataSize = 16;
                // The mtu argument is not used. Every chunk is 20 bytes, and a short last chunk
                // stays zero-padded.
                byte[] chunk = new byte[20];
                chunk[0] = header;
                chunk[1] = type;
                // This is ceiling division: 40 data bytes give (40 + 15) / 16 = 3 chunks.
                chunk[2] = (byte) ((data.length + dataSize - 1) / dataSize);
                chunk[3] = (byte) (chunkIndex + 1);
                int start = dataSize * chunkIndex;
                // For the third chunk of 40 bytes, start is 32 and remain is 8. The earlier chunks
                // each copy a full 16.
                int remain = start + dataSize > data.length ? data.length - start : dataSize;
                System.arraycopy(data, start, chunk, 4, remain);
                chunkIndex++;
                return chunk;
            }
            return new byte[]{header, type};
        }

        @Override
        public Object getResult() {
            return null;
        }

        @Override
        public int getStep() {
            return 4;
        }
    }

    public static class PayloadFrame<T> extends DataFrame<T> {
        public ByteBuffer buffer;
        public T result;
        public boolean sent = false;

        public PayloadFrame(byte header, byte type) {
            super(header, type);
        }

        public PayloadFrame(byte header, byte type, int version) {
            super(header, type, version);
        }

        @Override
        public byte[] nextChunk(int mtu) {
            byte[] chunk = encodeChunk(mtu, header, type);
            sent = true;
            return chunk;
        }

        @Override
        public byte[] encodeChunk(int mtu, byte header, byte type) {
            if (buffer != null) {
                // The entire backing array follows the two leading bytes, including any positions
                // not yet written.
                byte[] payload = buffer.array();
                int pkgLen = 2;
                byte[] chunk = new byte[payload.length + pkgLen];
                chunk[0] = header;
                chunk[1] = type;
                System.arraycopy(payload, 0, chunk, pkgLen, payload.length);
                return chunk;
            }
            return new byte[]{header, type};
        }

        /**
         * Only the first call allocates, so the first size fixes the payload length.
         */
        public ByteBuffer ensureBuffer(int size) {
            if (buffer == null) {
                buffer = ByteBuffer.allocate(size);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            return buffer;
        }

        public T decode(final byte[] data) {
            return null;
        }

        @Override
        public int feed(byte[] serialData) {
            // A single reply is decoded and marks the frame complete.
            result = decode(serialData);
            return 1;
        }

        @Override
        public boolean isDone() {
            return sent;
        }

        @Override
        public T getResult() {
            return result;
        }

        @Override
        public int getStep() {
            return 1;
        }
    }

    public abstract static class AckFrame<T> extends DataFrame<T> {

        public AckFrame(byte header, byte type, int version) {
            super(header, type, version);
        }

        public boolean sent = false;

        @Override
        public byte[] nextChunk(int mtu) {
            byte[] chunk = encodeChunk(mtu, header, type);
            sent = true;
            return chunk;
        }

        @Override
        public int feed(byte[] serialData) {
            // A closing frame completes the exchange without reaching handleReply. Every other
            // reply is handled and keeps the frame waiting.
            if (isEnd(serialData)) {
                return 1;
            }
            handleReply(serialData);
            return 2;
        }

        public abstract boolean isEnd(byte[] data);

        public abstract void handleReply(final byte[] data);

        @Override
        public boolean isDone() {
            return sent;
        }

        @Override
        public boolean matches(byte[] data) {
            // Accepting frames that isEnd recognises lets the closing frame reach feed even when
            // its header or type differ.
            return super.matches(data) || isEnd(data);
        }

        @Override
        public int getStep() {
            return 3;
        }
    }
}
