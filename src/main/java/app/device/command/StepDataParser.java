/*
 * Gathers a multi-packet step transfer into one TGStepData. handleReply dispatches each reply on
 * the packet index in byte 2: index 1 is the header with date, minute offset, perMinute and
 * counts; index 2 carries four signed 32-bit totals; any other index carries packed five-byte
 * items. Packets that arrive before a valid header are dropped, and getResult returns the
 * accumulated object.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGStepData;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.DataFrame.AckFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class StepDataParser extends AckFrame {

    public TGStepData stepData;
    public List<TGStepData.ItemBean> itemList;

    public StepDataParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public boolean isEnd(byte[] lastReply) {
        return lastReply[0] == (byte) 0x08 && lastReply[1] == (byte) 0xEE;
    }

    @Override
    public void handleReply(byte[] lastReply) {
        ByteBuffer buffer = ByteBuffer.wrap(lastReply);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // 跳过命令头
        ((Buffer) buffer).position(2);

        int index = buffer.get() & 0xFF;
        // 跳过包总数
        buffer.get();
        if (1 == index) {
            int year = buffer.getShort() & 0xFFFF;
            byte month = buffer.get();
            byte day = buffer.get();

            // An all-zero date leaves stepData null, so the whole transfer yields null.
            if (year == 0 && month == 0 && day == 0) {
                return;
            }

            if (null == stepData) {
                stepData = new TGStepData();
            }

            stepData.setDate(Utils.convertDate(year, month, day));
            stepData.setMinuteOffset(buffer.getShort() & 0xFFFF);
            stepData.setPerMinute(buffer.get() & 0xFF);
            stepData.setItemCount(buffer.get() & 0xFF);
            stepData.setPacketCount(buffer.get() & 0xFF);
        } else if (2 == index) {
            if (stepData == null) return;
            stepData.setTotalSteps(buffer.getInt());
            stepData.setTotalCal(buffer.getInt());
            stepData.setTotalDistance(buffer.getInt());
            stepData.setTotalActiveTime(buffer.getInt());
        } else {
            if (stepData == null) return;
            if (itemList == null) {
                itemList = new ArrayList<>();
                stepData.setItems((ArrayList<TGStepData.ItemBean>) itemList);
            }

            // 每条数据 5 字节，按位拆出模式、步数、活动时长、卡路里和距离
            for (int offset = 9; offset < lastReply.length; offset += 5) {
                if (itemList.size() >= stepData.getItemCount()) {
                    break;
                }
                short word0 = buffer.getShort();
                short word1 = buffer.getShort();
                short byte0 = (short) (buffer.get() & 0xFF);

                TGStepData.ItemBean item = new TGStepData.ItemBean();
                // word0 bits 0-1 are the mode and bits 2-13 the step count; activeTime joins word0
                // bits 14-15 with word1 bits 0-1 as its high bits. For example, word0 0x0029 gives
                // mode 1 and 10 steps.
                item.setMode(word0 & 0x3);
                item.setStepCount((word0 >> 2 & 0xFFF));
                item.setActiveTime((word0 & 0xC000) >> 14 | (word1 & 0x3) << 2);
                // Calories are word1 bits 2-11. Distance takes word1 bits 12-15 as its low four
                // bits and byte0 as its high eight, so byte0 1 with word1 0x3000 gives 19.
                item.setCalories((word1 & 0xFFC) >> 2);
                item.setDistance((byte0 << 4) | ((word1 & 0xF000) >> 12));
                itemList.add(item);
            }
        }
    }

    @Override
    public Object getResult() {
        return stepData;
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return new byte[]{commandType, command, 1};
    }
}
