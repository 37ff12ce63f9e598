/*
 * Sends a command as a magic-prefixed packet with a CRC16 trailer, split into mtu-sized chunks
 * that each start with the header byte. The first nextChunk call assigns a sequence number and
 * builds the whole packet from encode; later calls send the rest from offset until finished. On
 * receive, matches accepts continuation chunks by their header byte, or a packet head whose
 * command id and sequence equal ours. feed then reassembles the chunks into incoming and runs
 * decode.
 */
package app.protocol.frame;

import com.talbeto.sdk.utils.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class LongFrame<T> extends FrameCodec<T> {

    public short commandId;
    public short sequence = 0;
    public int offset = 0;
    public ByteBuffer outgoing = null;
    public ByteBuffer incoming = null;
    public T result;
    public boolean finished = false;
    public short expectedLength;

    // Bytes needed to read magic, type, length, command id and sequence.
    private static final int PACKET_HEAD_SIZE = 11;

    public LongFrame(short commandId) {
        super((byte) 0x33);
        this.commandId = commandId;
    }

    @Override
    public byte[] nextChunk(int mtu) {
        boolean newBuf = true;
        // A sequence of 0 marks a packet not yet built, so the packet is encoded only once.
        if (sequence == 0) {
            sequence = (short) (Utils.genSn() % 65535);
            byte[] data = encode();
            // packet: magic, type, length, command id, sequence, payload, crc16
            ByteBuffer buf = ByteBuffer.allocate(data.length + 13);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            buf.putInt(0xADDAADDA);
            buf.put((byte) 1);
            // A 20-byte payload makes a 33-byte packet whose length field is 31.
            short len = (short) (data.length + 11);
            buf.putShort(len);
            buf.putShort(commandId);
            buf.putShort(sequence);
            buf.put(data);
            buf.putShort(Utils.crc16(buf.array(), buf.position()));
            outgoing = buf;
        } else {
            newBuf = false;
        }
        int usable = mtu;
        ByteBuffer buf = ByteBuffer.allocate(mtu);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.put(header);
        if (newBuf) {
            // With an mtu of 20, that 33-byte packet goes out as header plus 19 bytes, then header
            // plus the last 14 bytes, which sets finished.
            if (outgoing.array().length + 1 <= usable) {
                buf.put(outgoing.array());
                finished = true;
            } else {
                buf.put(outgoing.array(), offset, usable - 1);
                offset += usable - 1;
            }
        } else {
            if (outgoing.array().length - offset + 1 <= usable) {
                buf.put(outgoing.array(), offset, outgoing.array().length - offset);
                offset += outgoing.array().length - offset;
                finished = true;
            } else {
                buf.put(outgoing.array(), offset, usable - 1);
                offset += usable - 1;
            }
        }
        byte[] ret = new byte[buf.position()];
        System.arraycopy(buf.array(), 0, ret, 0, buf.position());
        return ret;
    }

    @Override
    public int feed(byte[] serialData) {
        // A chunk carrying the magic starts a new packet. The length field is read at bytes 6 and
        // 7 and sizes incoming, and a short head or a negative length drops the packet.
        if (hasMagic(serialData)) {
            if (serialData.length < PACKET_HEAD_SIZE) {
                incoming = null;
                return 2;
            }
            ByteBuffer buf = ByteBuffer.wrap(serialData);
            buf.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buf).position(5);
            buf.get();
            expectedLength = buf.getShort();
            buf.getShort();
            buf.getShort();
            if (expectedLength < 0) {
                incoming = null;
                return 2;
            }
            incoming = ByteBuffer.allocate(expectedLength);
            incoming.order(ByteOrder.LITTLE_ENDIAN);
        }
        if (incoming == null || serialData.length < 1) {
            return 2;
        }
        // The last chunk loses its header byte and its two CRC bytes. With expectedLength 31, a
        // first chunk of 20 bytes stores 19, and a 15-byte second chunk gives 19 + 15 - 3 = 31, so
        // 12 bytes are stored and decode receives the magic, the head and the payload.
        boolean isFullLength = serialData.length >= 3
                && incoming.position() + serialData.length - 3 == expectedLength;
        if (isFullLength) {
            incoming.put(serialData, 1, serialData.length - 3);
            result = decode(incoming.array());
            return 1;
        }
        // A chunk that would overflow incoming discards the partial packet.
        if (serialData.length - 1 > incoming.remaining()) {
            incoming = null;
            return 2;
        }
        incoming.put(serialData, 1, serialData.length - 1);
        return 2;
    }

    // Bytes 1..4 carry the packet magic.
    public final boolean hasMagic(byte[] data) {
        return data.length >= 5
                && data[1] == (byte) 0xda && data[2] == (byte) 0xad && data[3] == (byte) 0xda && data[4] == (byte) 0xad;
    }

    @Override
    public boolean isDone() {
        return finished;
    }

    @Override
    public boolean matches(final byte[] data) {
        byte h = data[0];
        if (h == header) {
            return true;
        }
        // A chunk carrying the magic must also carry type 1 and our command id and sequence, so
        // replies to other commands are not taken.
        if (hasMagic(data) && data.length >= PACKET_HEAD_SIZE + 1) {
            ByteBuffer b = ByteBuffer.wrap(data);
            b.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) b).position(5);
            byte type = b.get();
            b.getShort();
            short cmd = b.getShort();
            short seq = b.getShort();
            return type == 1 && commandId == cmd && sequence == seq;
        }
        return false;
    }

    @Override
    public T getResult() {
        return result;
    }

    public abstract byte[] encode();

    public abstract T decode(final byte[] rawData);
}
