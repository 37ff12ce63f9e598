/*
 * Reads the device's alarm list from a paged reply. encode sends a single zero byte. decode skips
 * the first 11 bytes of the page and reads a status byte and an alarm count. It then reads one
 * 13-byte entry per alarm into a TGAlarm and returns the alarms as a list.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGAlarm;

import app.protocol.frame.LongFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class GetAlarmsCommand extends LongFrame {

    public GetAlarmsCommand(short opcode) {
        super(opcode);
    }

    @Override
    public int getStep() {
        return 3;
    }

    @Override
    public byte[] encode() {
        return new byte[]{0};
    }

    @Override
    public Object decode(byte[] page) {
        List<TGAlarm> all = new ArrayList<>();
        ByteBuffer buffer = ByteBuffer.wrap(page);
        int i = 0;
        ((Buffer) buffer).position(11);
        short state = buffer.get();
        short alarmNum = buffer.get();
        while (i < alarmNum) {
            TGAlarm tgAlarm = new TGAlarm();
            tgAlarm.setId(buffer.get());
            // Only 0x55 marks an alarm as shown; any other byte means hidden.
            tgAlarm.setShow(buffer.get() == 0x55);
            tgAlarm.setType(buffer.get());
            tgAlarm.setHour(buffer.get());
            tgAlarm.setMinute(buffer.get());
            int weeks = buffer.get();
            // Masking keeps the repeat bits in 0..255 instead of a negative int, e.g. byte 0x81
            // gives 129 rather than -127.
            tgAlarm.setRepeat(weeks & 0xFF);
            tgAlarm.setSnooze(buffer.get());
            // each alarm entry ends with six unused bytes
            ((Buffer) buffer).position(buffer.position() + 6);
            all.add(tgAlarm);
            ++i;
        }
        return all;
    }
}
