/*
 * Reads an unsigned 16-bit little-endian value from bytes 2-3 and the next four single bytes, and
 * passes them to Utils.convertDate.
 */
package app.device.command;

import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 日期解析器
 */
public final class DateParser extends PayloadFrame {

    public DateParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        // Java evaluates arguments left to right, so the get calls consume bytes 2 to 7 in order.
        return Utils.convertDate(buffer.getShort() & 0xFFFF, buffer.get(), buffer.get(),
                buffer.get(), buffer.get());
    }
}
