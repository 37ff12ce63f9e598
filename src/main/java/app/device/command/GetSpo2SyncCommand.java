/*
 * Requests and decodes one page of synced readings stored as TGSyncSpo2. decode reads the same
 * kind of page header at offset 11 and stores item count, payload size and total length in public
 * fields. It returns null when there are no items or the page is too short. Otherwise it reads a
 * date, a start time and the items, each a time with a value and a heart rate.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGSyncSpo2;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.LongFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unused")
public final class GetSpo2SyncCommand extends LongFrame {
    public final boolean isRequestNewData;
    public int payloadSize;
    public int totalLength;
    public int itemCount;

    public GetSpo2SyncCommand(short opcode, boolean isRequestNewDataWithLatest) {
        super(opcode);
        this.isRequestNewData = isRequestNewDataWithLatest;
    }

    @Override
    public byte[] encode() {
        byte a = 0x01;
        boolean isRequestNewData = this.isRequestNewData;
        boolean b = true;
        byte c = 0x01;
        if (isRequestNewData) {
            b = false;
        }
        b = !b;
        byte d = 0x00;
        // b ends equal to isRequestNewData, and 1 XOR b gives the third byte. So true sends {0, 1,
        // 0, 0} and false sends {0, 1, 1, 0}.
        return new byte[]{d, a, (byte) (c ^ (b? (byte) 0x01 : (byte) 0)), (byte)0x00};
    }

    @Override
    public Object decode(byte[] page) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(page);
        TGSyncSpo2 spo2;
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) byteBuffer).position(11);
        short state = byteBuffer.get();
        short flag = byteBuffer.get();
        short b = byteBuffer.get();
        int offset = byteBuffer.getShort() & 0xFFFF;
        this.itemCount = byteBuffer.getShort() & 0xFFFF;
        this.payloadSize = byteBuffer.getShort() & 0xFFFF;
        // Only the low 16 bits of the four-byte total are kept, e.g. 0x00012345 becomes 0x2345.
        this.totalLength = byteBuffer.getInt()& 0xFFFF;
        byte isMore = byteBuffer.get();
        boolean hasMoreData = (isMore == 0x01);
        int a = this.itemCount;
        // The page needs at least totalLength + payloadSize + 14 bytes; otherwise the result is
        // null.
        if(a <= 0 || page.length < this.totalLength + this.payloadSize + 11 + 3){
            spo2 = null;
        }else{
            spo2 = new TGSyncSpo2();
            spo2.setOffset(offset);
            spo2.setHaveMoreData(hasMoreData);
            // The date starts right after the header, with no skipped byte, unlike the GPS page.
            int year = byteBuffer.getShort() & 0xFFFF;
            int month = byteBuffer.get();
            int day = byteBuffer.get();
            // Only the calendar date is built here; the time comes as the separate start time read
            // next.
            Date date = Utils.convertDate(year, month, day);
            spo2.setDate(date);
            int ti_int = byteBuffer.getInt();
            spo2.setStartTime(ti_int);
            ((Buffer) byteBuffer).position(byteBuffer.position() + 5);

            List<TGSyncSpo2.ItemBean> spo2List = new ArrayList<>();
            for (int i = 0; i < this.itemCount; i++) {
                TGSyncSpo2.ItemBean itemBean = new TGSyncSpo2.ItemBean();
                // Each item is six bytes: a four-byte time, then the value and the heart rate as
                // unsigned single bytes.
                int ti = byteBuffer.getInt();
                itemBean.setUtcSeconds(ti);
                int value = byteBuffer.get() & 0xff;
                itemBean.setValue(value);
                int hr = byteBuffer.get() & 0xFF;
                itemBean.setHeartRate(hr);
                spo2List.add(itemBean);
            }
            spo2.setItems(spo2List);
        }
        return spo2;
    }

    @Override
    public int getStep() {
        return 3;
    }
}
