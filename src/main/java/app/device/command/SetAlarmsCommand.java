/*
 * Writes the alarm list to the device as a zero byte, the alarm count as one byte, then each
 * alarm's own byte form. decode returns the status byte at page offset 11.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGAlarm;

import app.protocol.frame.LongFrame;

import java.nio.ByteBuffer;
import java.util.List;

public final class SetAlarmsCommand extends LongFrame {
    public final List alarms;

    public SetAlarmsCommand(short opcode, List alarms) {
        super(opcode);
        this.alarms = alarms;
    }

    @Override
    public byte[] encode() {
        // Sized at 13 bytes per alarm, the entry size GetAlarmsCommand reads. A toBytes result
        // longer than 13 makes put throw BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(2 + 13 * this.alarms.size());
        byteBuffer.put((byte) 0);
        byteBuffer.put((byte) this.alarms.size());
        for (TGAlarm alarm : (List<TGAlarm>) this.alarms) {
            byteBuffer.put(alarm.toBytes());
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
