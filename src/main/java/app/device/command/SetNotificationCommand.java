/*
 * Builds a notification message with up to three texts and returns the reply's status byte at page
 * offset 11. encode first sizes the buffer from the UTF-8 bytes of each non-empty text. It then
 * writes a little-endian header of two zero bytes, three presence flags, the type and a zero byte.
 * A block follows for each present text, in first, second, third order.
 */
package app.device.command;

import android.text.TextUtils;

import app.protocol.frame.LongFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class SetNotificationCommand extends LongFrame {
    public final String firstText;
    public final String secondText;
    public final String thirdText;
    public final int type;

    public SetNotificationCommand(short opcode, String first, String second, String third, int type) {
        super(opcode);
        this.firstText = first;
        this.secondText = second;
        this.thirdText = third;
        this.type = type;
    }

    @Override
    public byte[] encode() {
        byte[] firstTextBytes = null;
        byte[] secondTextBytes = null;
        byte[] thirdTextBytes = null;
        // seven header bytes; each present text adds a marker byte, an int length and its bytes
        int len = 5 + 1 + 1;

        // TextUtils.isEmpty is true for both null and "", so either leaves this text out and its
        // flag 0.
        if (!TextUtils.isEmpty(firstText)) {
            firstTextBytes = firstText.getBytes(StandardCharsets.UTF_8);
            len += 5;
            len += firstTextBytes.length;
        }

        if (!TextUtils.isEmpty(secondText)) {
            secondTextBytes = secondText.getBytes(StandardCharsets.UTF_8);
            len += 5;
            len += secondTextBytes.length;
        }

        if (!TextUtils.isEmpty(thirdText)) {
            thirdTextBytes = thirdText.getBytes(StandardCharsets.UTF_8);
            len += 5;
            len += thirdTextBytes.length;
        }

        // Worked size: first "Hi", no second and third "abc" give 7 + (5 + 2) + (5 + 3) = 22
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(len);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) 0);
        // These tests match the sizing step, so each flag is 1 exactly when that text's block is
        // written below.
        if (firstTextBytes != null && firstTextBytes.length > 0) {
            byteBuffer.put((byte) 1);
        } else {
            byteBuffer.put((byte) 0);
        }
        if (secondTextBytes != null && secondTextBytes.length > 0) {
            byteBuffer.put((byte) 1);
        } else {
            byteBuffer.put((byte) 0);
        }
        if (thirdTextBytes != null && thirdTextBytes.length > 0) {
            byteBuffer.put((byte) 1);
        } else {
            byteBuffer.put((byte) 0);
        }
        // Only the low byte of type is sent.
        byteBuffer.put((byte) type);
        byteBuffer.put((byte) 0);

        if (firstTextBytes != null && firstTextBytes.length > 0) {
            byteBuffer.put((byte) 0);
            // The length is written little-endian, so a two-byte text writes 02 00 00 00.
            byteBuffer.putInt(firstTextBytes.length);
            byteBuffer.put(firstTextBytes);
        }

        if (secondTextBytes != null && secondTextBytes.length > 0) {
            byteBuffer.put((byte) 0);
            byteBuffer.putInt(secondTextBytes.length);
            byteBuffer.put(secondTextBytes);
        }

        if (thirdTextBytes != null && thirdTextBytes.length > 0) {
            byteBuffer.put((byte) 0);
            byteBuffer.putInt(thirdTextBytes.length);
            byteBuffer.put(thirdTextBytes);
        }

        return byteBuffer.array();
    }

    @Override
    public Object decode(byte[] page) {
        return (int) page[11];
    }

    @Override
    public int getStep() {
        return 2;
    }
}
