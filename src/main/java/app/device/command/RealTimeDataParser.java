/*
 * Decodes live totals into TGRealTimeData: four signed 32-bit little-endian ints from bytes 2 to
 * 17, then an unsigned heart rate byte at 18.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGRealTimeData;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 实时数据解析器
 */
public final class RealTimeDataParser extends PayloadFrame {

    public RealTimeDataParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        TGRealTimeData realTimeData = new TGRealTimeData();
        // The ints are not masked, so a total with the top bit set comes out negative, while the
        // heart rate byte is masked to 0-255.
        realTimeData.setTotalSteps(buffer.getInt());
        realTimeData.setTotalCalories(buffer.getInt());
        realTimeData.setTotalDistances(buffer.getInt());
        realTimeData.setTotalActiveTime(buffer.getInt());
        realTimeData.setHeartRate(buffer.get() & 0xFF);
        return realTimeData;
    }

}
