/*
 * Gathers a multi-packet heart rate transfer into one TGHeartRateData. handleReply dispatches each
 * reply on the packet index in byte 2: index 1 is the header with date, offset and counts, index 2
 * carries zone thresholds and minutes, and any other index carries item pairs. The header must
 * come first, because the other kinds are dropped while heartRateData is null. isEnd spots the
 * closing reply, and getResult returns what has accumulated.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGHeartRateData;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.DataFrame.AckFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class HeartRateParser extends AckFrame {

    /**
     * Both fields persist across replies for one transfer; nothing in this class resets them.
     */
    public TGHeartRateData heartRateData;
    public List<TGHeartRateData.ItemBean> itemList;

    public HeartRateParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public boolean isEnd(byte[] lastReply) {
        // A reply whose first two bytes are 0x08 and 0xEE ends the transfer; the rest of that
        // reply is not inspected.
        return lastReply[0] == (byte) 0x08 && lastReply[1] == (byte) 0xEE;
    }

    @Override
    public void handleReply(byte[] lastReply) {
        // 01:头包（索引包），02:多门限包，其他：数据包
        ByteBuffer buffer = ByteBuffer.wrap(lastReply);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        int index = buffer.get() & 0xFF;
        buffer.get(); // 跳过包总数
        if (1 == index) {
            int year = buffer.getShort() & 0xFFFF;
            byte month = buffer.get();
            byte day = buffer.get();

            // An all-zero date means the header holds no record: heartRateData stays null, so
            // later packets are dropped and getResult returns null.
            if (year == 0 && month == 0 && day == 0) {
                return;
            }

            if (null == heartRateData) {
                heartRateData = new TGHeartRateData();
            }

            heartRateData.setDate(Utils.convertDate(year, month, day));
            heartRateData.setMinuteOffset(buffer.getShort() & 0xFFFF);
            heartRateData.setSilentHr(buffer.get() & 0xFF);
            heartRateData.setItemCount(buffer.getShort() & 0xFFFF); // 分钟条数
            heartRateData.setPacketCount(buffer.get() & 0xFF); // 包数
        } else if (2 == index) {
            if (null == heartRateData) {
                return;
            }
            heartRateData.setBurnFatThreshold(buffer.get() & 0xFF);
            heartRateData.setAerobicThreshold(buffer.get() & 0xFF);
            heartRateData.setLimitThreshold(buffer.get() & 0xFF);
            heartRateData.setBurnFatMinutes(buffer.getShort() & 0xFFFF);
            heartRateData.setAerobicMinutes(buffer.getShort() & 0xFFFF);
            heartRateData.setLimitMinutes(buffer.getShort() & 0xFFFF);
            heartRateData.setWarmUpThreshold(buffer.get() & 0xFF);
            heartRateData.setWarmUpMinutes(buffer.getShort() & 0xFFFF);
            heartRateData.setAnaerobicThreshold(buffer.get() & 0xFF);
            heartRateData.setAnaerobicMinutes(buffer.getShort() & 0xFFFF);
        } else {
            // A data packet that arrives before any valid header is dropped.
            if (null == heartRateData) {
                return;
            }
            // The list is created on the first data packet and handed to setItems; later packets
            // append to that same list.
            if (null == itemList) {
                itemList = new ArrayList<>();
                heartRateData.setItems((ArrayList<TGHeartRateData.ItemBean>) itemList);
            }
            // offset mirrors the buffer position, which starts at 4 after the index and count
            // bytes. Each pass reads one silentHr/upHr pair, and reading stops once the header's
            // itemCount is reached, dropping surplus pairs.
            for (int offset = 4; offset < lastReply.length; offset += 2) {
                if (itemList.size() >= heartRateData.getItemCount()) {
                    break;
                }
                int silentHr = buffer.get() & 0xFF;
                int upHr = buffer.get() & 0xFF;
                itemList.add(new TGHeartRateData.ItemBean(silentHr, upHr));
            }
        }
    }

    @Override
    public Object getResult() {
        return heartRateData;
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return new byte[]{commandType, command, 1};
    }
}
