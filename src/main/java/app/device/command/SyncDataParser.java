/*
 * Decodes a sync summary into TGSyncData: a signed 32-bit little-endian total size at bytes 2-5,
 * then six unsigned 16-bit counts through byte 17 in the order activity, gps, spo2, swim, press,
 * heart rate.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGSyncData;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class SyncDataParser extends PayloadFrame {

    public SyncDataParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        TGSyncData syncData = new TGSyncData();
        syncData.setTotalSize(buffer.getInt());
        // The counts are masked, so 0xFFFF reads as 65535; the total size is not, so values above
        // 0x7FFFFFFF turn negative.
        syncData.setActivityCount(buffer.getShort() & 0xFFFF);
        syncData.setGpsCount(buffer.getShort() & 0xFFFF);
        syncData.setSpo2Count(buffer.getShort() & 0xFFFF);
        syncData.setSwimCount(buffer.getShort() & 0xFFFF);
        syncData.setPressCount(buffer.getShort() & 0xFFFF);
        syncData.setHeartRateCount(buffer.getShort() & 0xFFFF);
        return syncData;
    }

}
