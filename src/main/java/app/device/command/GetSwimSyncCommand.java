/*
 * Requests and decodes one page of synced swim data. decode reads a page header at offset 11 and
 * stores the item count, payload size and total length in public fields. It returns null when
 * there are no items or the page is too short. Otherwise it reads a session summary with
 * timestamp, swim type, calories, distances, trips, duration, swolf, strokes, posture and pool
 * distance. It then reads a list of per-item records into a TGSyncSwim.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGSyncSwim;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.LongFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public final class GetSwimSyncCommand extends LongFrame {
    public final boolean isAll;
    public int payloadSize;
    public int totalLength;
    public int itemCount;

    public GetSwimSyncCommand(short opcode, boolean isAll) {
        super(opcode);
        this.isAll = isAll;
    }

    @Override
    public byte[] encode() {
        byte a = (byte) 6;
        // isAll true gives {0, 6, 0, 0}; false gives {0, 6, 1, 0}.
        return new byte[]{(byte) 0x00, a, (byte) (!(isAll)? 1 : 0), (byte) 0x00};
    }

    @Override
    public Object decode(byte[] page) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(page);
        TGSyncSwim swim;
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) byteBuffer).position(11);
        int state = byteBuffer.get();
        int device = byteBuffer.get();
        int type = byteBuffer.get();
        int offset = byteBuffer.getShort() & 0xFFFF;
        this.itemCount = byteBuffer.getShort() & 0xFFFF;
        this.payloadSize = byteBuffer.getShort() & 0xFFFF;
        this.totalLength = byteBuffer.getInt();
        int isMore = byteBuffer.get();
        boolean hasMoreData = (isMore == 0x01);
        // The page must reach 14 bytes past totalLength + payloadSize, e.g. 60 + 20 + 14 = 94
        // bytes at least; otherwise the result is null.
        if(this.itemCount <= 0 || page.length < this.totalLength + this.payloadSize + 11 + 3){
            swim = null;
        }else{
            swim = new TGSyncSwim();
            swim.setOffset(offset);
            swim.setHaveMoreData(hasMoreData);
            // The date is a two-byte year followed by one byte each for month, day, hour, minute
            // and second.
            int year = byteBuffer.getShort() & 0xFFFF;
            int month = byteBuffer.get();
            int day = byteBuffer.get();
            int hour = byteBuffer.get();
            int minute = byteBuffer.get();
            int seconds = byteBuffer.get();
            swim.setDate(Utils.convertDate(year, month, day, hour, minute, seconds));
            // One byte between the timestamp and the swim type is read past.
            int res0 = byteBuffer.get();
            int type_swim = byteBuffer.get();
            swim.setType(type_swim);
            int calories = byteBuffer.getShort() & 0xFFFF;
            swim.setCalories(calories);
            int distance = byteBuffer.getShort() & 0xFFFF;
            swim.setDistance(distance);
            int confirm_distance = byteBuffer.getShort() & 0xFFFF;
            swim.setConfirmDistance(confirm_distance);
            int trips = byteBuffer.getShort() & 0xFFFF;
            swim.setTrips(trips);
            int duration = byteBuffer.getShort() & 0xFFFF;
            swim.setDuration(duration);
            int swolf = byteBuffer.getShort() & 0xFFFF;
            swim.setAvgSwolf(swolf);
            int strokes = byteBuffer.getShort() & 0xFFFF;
            swim.setTotalStrokes(strokes);
            // Posture is a single unsigned byte set between the two-byte stroke count and the
            // two-byte pool distance.
            int posture = byteBuffer.get() & 0xFF;
            swim.setPosture(posture);
            int pool_distance = byteBuffer.getShort() & 0xFFFF;
            swim.setPoolDistance(pool_distance);
            ((Buffer) byteBuffer).position(byteBuffer.position() + 4);

            List<TGSyncSwim.ItemBean> itemBeanList = new ArrayList<>();
            int i = 0;
            // Each item is eight bytes: swolf and posture as one unsigned byte each, then strokes,
            // duration and distance as unsigned two-byte values.
            while (i < this.itemCount) {
                TGSyncSwim.ItemBean itemBean = new TGSyncSwim.ItemBean();
                int swolf_item = byteBuffer.get() & 0xFF;
                itemBean.setSwolf(swolf_item);
                // These locals were already passed to the summary setters as ints by value, so
                // reusing them here leaves the summary unchanged.
                posture = byteBuffer.get() & 0xFF;
                itemBean.setPosture(posture);
                strokes = byteBuffer.getShort() & 0xFFFF;
                itemBean.setStrokesNum(strokes);
                duration = byteBuffer.getShort() & 0xFFFF;
                itemBean.setDuration(duration);
                distance = byteBuffer.getShort() & 0xFFFF;
                itemBean.setDistance(distance);
                itemBeanList.add(itemBean);
                ++i;
            }
            swim.setItems(itemBeanList);
        }
        return swim;
    }

    @Override
    public int getStep() {
        return 3;
    }
}
