/*
 * Requests and decodes one page of synced GPS track data. decode reads a header at page offset 11
 * and stores the item count, payload size and total length in public fields. It returns null when
 * there are no items or the page is shorter than those lengths require. Otherwise it reads a start
 * timestamp and that many offset, longitude and latitude points into a TGSyncGps.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGSyncGps;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.LongFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public final class GetGpsSyncCommand extends LongFrame {
    public final boolean isAll;
    public int payloadSize;
    public int totalLength;
    public int itemCount;

    public GetGpsSyncCommand(short opcode, boolean isAll) {
        super(opcode);
        this.isAll = isAll;
    }

    @Override
    public byte[] encode() {
        byte a = 5;
        // isAll true gives {0, 5, 0, 0}; false gives {0, 5, 1, 0}.
        return new byte[]{0, a, (byte) (!(this.isAll) ? 1 : 0), (byte)0};
    }

    @Override
    public Object decode(byte[] page) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(page);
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
        // The page must reach 14 bytes past totalLength + payloadSize. For example, totalLength
        // 100 and payloadSize 40 need at least 154 bytes, or the method returns null.
        if(this.itemCount <= 0 || page.length < this.totalLength + this.payloadSize + 11 + 3){
            return null;
        }
        TGSyncGps gps = new TGSyncGps();
        gps.setOffset(offset);
        gps.setHaveMoreData(hasMoreData);
        // One byte between the header and the date is skipped.
        byteBuffer.get();
        // Here the year is a full two-byte value, not an offset from 2000.
        int year = byteBuffer.getShort() & 0xFFFF;
        int month = byteBuffer.get();
        int day = byteBuffer.get();
        int hour = byteBuffer.get();
        int minute = byteBuffer.get();
        int seconds = byteBuffer.get();
        gps.setDate( Utils.convertDate(year, month, day, hour, minute, seconds));
        ((Buffer) byteBuffer).position(byteBuffer.position() + 2);
        List<TGSyncGps.ItemBean> gpsList = new ArrayList<>();
        for (int i = 0; i < this.itemCount; i++) {
            TGSyncGps.ItemBean itemBean = new TGSyncGps.ItemBean();
            // Each item takes 18 bytes: a two-byte unsigned offset followed by two little-endian
            // doubles.
            offset = byteBuffer.getShort() & 0xFFFF;
            itemBean.setOffset(offset);
            double longit = byteBuffer.getDouble();
            itemBean.setLongitude(longit);
            double lati = byteBuffer.getDouble();
            itemBean.setLatitude(lati);
            gpsList.add(itemBean);
        }
        gps.setItems(gpsList);
        return gps;
    }

    @Override
    public int getStep() {
        return 3;
    }
}
