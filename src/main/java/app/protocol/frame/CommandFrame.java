/*
 * Builds outgoing frames with a fixed header byte followed by a command type byte, and recognises
 * replies by comparing their first two bytes with header and type. ResponseFrame sends a single
 * chunk made of header, type and its little-endian buffer, then decodes one reply.
 * FileTransferFrame streams a file in mtu-sized chunks, keeping a running checksum, an MD5 digest
 * and byte counts, and reports progress to its listener whenever an incoming frame matches.
 */
package app.protocol.frame;

import com.talbeto.sdk.ProgressCallback;
import com.talbeto.sdk.bean.TGFileResult;
import com.talbeto.sdk.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class CommandFrame<T> extends FrameCodec<T> {

    public final byte type;

    public CommandFrame(byte type) {
        super((byte) -47);
        this.type = type;
    }

    @Override
    public boolean matches(byte[] data) {
        return data[0] == header && data[1] == type;
    }

    public static class ResponseFrame<T> extends CommandFrame<T> {
        public ByteBuffer buffer;
        public T result;
        public boolean sent = false;

        public ResponseFrame(byte type) {
            super(type);
        }

        /**
         * Only the first call allocates. Later calls return the existing buffer whatever size they
         * ask for, so the first size fixes the payload length.
         */
        public ByteBuffer ensureBuffer(int size) {
            if (buffer == null) {
                buffer = ByteBuffer.allocate(size);
                buffer.order(ByteOrder.LITTLE_ENDIAN);
            }
            return buffer;
        }

        @Override
        public byte[] nextChunk(int mtu) {
            byte[] chunk;
            if (buffer != null) {
                // The whole backing array is sent, not just the bytes written so far, so any
                // positions never written go out as zeros.
                byte[] data = buffer.array();
                chunk = new byte[data.length + 2];
                chunk[0] = header;
                chunk[1] = type;
                System.arraycopy(data, 0, chunk, 2, data.length);
            } else {
                chunk = new byte[]{header, type};
            }
            sent = true;
            return chunk;
        }

        public T decode(final byte[] data) {
            return null;
        }

        /**
         * Any single reply completes the frame: it is decoded, and the returned 1 is stored by
         * FrameCodec.parse as the finished state.
         */
        @Override
        public int feed(byte[] serialData) {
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

    public interface ProgressListener {
        ProgressCallback getCallback();
    }

    public static class FileTransferFrame extends CommandFrame {
        public final File mFile;
        public InputStream input;
        public boolean finished = false;
        public long total = 0;
        public int pos = 0;
        public byte[] buf;
        public MessageDigest digest;
        public int checkSum = 0;
        public int pkg = 0;
        public TGFileResult result;
        public ProgressListener listener;

        public FileTransferFrame(byte type, final File file) {
            super(type);
            this.mFile = file;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        @Override
        public boolean matches(final byte[] data) {
            boolean ret = super.matches(data);
            if (ret && listener != null) {
                // Progress is a whole percentage of the bytes read so far: 40 of 45 bytes gives
                // 4000 / 45 = 88.
                int progress = pos * 100 / (int) total;
                // the listener carries the caller's ProgressCallback
                ProgressCallback callback = listener.getCallback();
                if (callback != null) {
                    callback.onProgress(progress, pos, (int) total);
                }
            }
            return ret;
        }

        @Override
        public boolean isCheckpoint() {
            // pkg counts the chunks sent, so this is true before the first chunk and after every
            // hundredth one.
            return pkg % 100 == 0;
        }

        @Override
        public boolean isDone() {
            return finished;
        }

        @Override
        public int feed(byte[] serialData) {
            // Replies never complete a transfer here. Completion shows only through finished once
            // the file is exhausted.
            return 2;
        }

        @Override
        public byte[] nextChunk(int mtu) {
            int pkgSep = 3;
            // Three bytes go to header, type and a zero byte, so an mtu of 23 leaves 20 data
            // bytes. A 45-byte file then goes out as chunks of 20, 20 and 5, and the fourth call
            // returns null.
            int maxDataSize = mtu - pkgSep;
            // The read buffer is sized on the first call, so that call's mtu sets the data size
            // for the whole transfer.
            if (buf == null) {
                buf = new byte[maxDataSize];
            }
            try {
                if (input == null) {
                    input = new FileInputStream(mFile);
                    total = mFile.length();
                }
                int len;
                len = input.read(buf);
                // At end of file the accumulated checksum and hex MD5 go into the result, the
                // stream is closed, and null tells the caller there is no further chunk.
                if (len == -1) {
                    finished = true;
                    result = new TGFileResult();
                    result.setCheckSum(checkSum);
                    result.setMd5(Utils.bytesToHexString(digest.digest()));
                    input.close();
                    return null;
                }
                // Checksum, chunk count, position and digest cover only the len bytes actually
                // read, because buf can still hold bytes from a longer earlier read.
                checkSum += Utils.checkSum(buf, len);
                pkg++;
                pos += len;
                ByteBuffer bb = ByteBuffer.allocate(len + pkgSep);
                bb.put(header);
                bb.put(type);
                bb.put((byte) 0);
                bb.put(buf, 0, len);
                digest.update(buf, 0, len);
                return bb.array();
            } catch (IOException e) {
                e.printStackTrace();
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException ex) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }

        @Override
        public Object getResult() {
            return result;
        }

        @Override
        public int getStep() {
            return 4;
        }
    }
}
