/*
 * Gathers a multi-packet sleep transfer into one TGSleepData. handleReply dispatches each reply on
 * the packet index in byte 2: index 1 is the header with date, end time and counts; index 2 holds
 * the light, deep, wake and eye-move summaries and the score; any other index holds
 * status/duration item pairs. Summary and item packets that arrive before a valid header are
 * dropped. isEnd detects the closing reply, and getResult returns the object, or null if no header
 * was accepted.
 */
package app.device.command;

import android.os.Build;

import com.talbeto.sdk.bean.TGSleepData;

import app.protocol.frame.DataFrame.AckFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public final class SleepDataParser extends AckFrame {

    public TGSleepData sleepData;
    public List<TGSleepData.ItemBean> itemList;

    public SleepDataParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public boolean isEnd(byte[] lastReply) {
        // Only a reply starting with bytes 0x08, 0xEE is reported as the end.
        return lastReply[0] == (byte) 0x08 && lastReply[1] == (byte) 0xEE;
    }

    @Override
    public void handleReply(byte[] lastReply) {
        // Wrapping with offset 2 sets the position to 2 while indexes stay absolute, the same
        // start as calling position(2).
        ByteBuffer buffer = ByteBuffer.wrap(lastReply, 2, lastReply.length - 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        int index = buffer.get() & 0xFF;
        // 跳过包总数
        buffer.get();
        if (1 == index) {
            int year = buffer.getShort() & 0xFFFF;
            byte month = buffer.get();
            byte day = buffer.get();

            // An all-zero date marks an empty header; sleepData stays null, so the rest of the
            // transfer is ignored.
            if (year == 0 && month == 0 && day == 0) {
                return;
            }

            if (sleepData == null) {
                sleepData = new TGSleepData();
            }

            Date date;
            // Calendar.Builder exists only from Android API 26; below that, the deprecated Date
            // constructor is used, and it takes the year minus 1900. Both expect a zero-based
            // month, so month 3 becomes index 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Calendar cal = new Calendar.Builder().setDate(year, month - 1, day).build();
                date = cal.getTime();
            } else {
                date = new Date(year - 1900, month - 1, day);
            }
            sleepData.setDate(date);

            // 结束小时，结束分钟，总分钟数
            sleepData.setEndHour(buffer.get() & 0xFF);
            sleepData.setEndMinute(buffer.get() & 0xFF);
            sleepData.setTotalMinute(buffer.getShort() & 0xFFFF);
            sleepData.setItemCount(buffer.get() & 0xFF);
            sleepData.setPacketCount(buffer.get() & 0xFF);
        } else if (2 == index) {
            if (sleepData == null) return;
            sleepData.setLightCount(buffer.get() & 0xFF);
            sleepData.setDeepCount(buffer.get() & 0xFF);
            sleepData.setWakeCount(buffer.get() & 0xFF);
            sleepData.setLightMinute(buffer.getShort() & 0xFFFF);
            sleepData.setDeepMinute(buffer.getShort() & 0xFFFF);
            sleepData.setSleepScore(buffer.get() & 0xFF);
            sleepData.setEyeMoveCount(buffer.get() & 0xFF);
            sleepData.setEyeMoveMinute(buffer.getShort() & 0xFFFF);
        } else {
            // Item packets before any valid header are ignored.
            if (sleepData == null) return;
            // The list is created once and passed to setItems; items from later packets are
            // appended to it.
            if (itemList == null) {
                itemList = new ArrayList<>();
                sleepData.setItems((ArrayList<TGSleepData.ItemBean>) itemList);
            }

            // offset tracks the buffer from position 4. Each pass reads a status byte and a
            // duration byte, and the loop stops once itemCount items are held.
            for (int offset = 4; offset < lastReply.length; offset += 2) {
                if (itemList.size() >= sleepData.getItemCount()) {
                    break;
                }

                TGSleepData.ItemBean item = new TGSleepData.ItemBean();
                item.setStatus(buffer.get() & 0xFF);
                item.setDuration(buffer.get() & 0xFF);
                itemList.add(item);
            }
        }
    }

    @Override
    public Object getResult() {
        return sleepData;
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return new byte[]{commandType, command, 1};
    }
}
