/*
 * Decodes four unsigned single-byte day counts from bytes 4 to 7 into the stepDay, sleepDay,
 * heartRateDay and bpDay fields of a TGHealthData.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGHealthData;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class HealthDataParser extends PayloadFrame {

    public HealthDataParser(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(4);
        TGHealthData healthData = new TGHealthData();
        healthData.setStepDay(buffer.get() & 0xFF);
        healthData.setSleepDay(buffer.get() & 0xFF);
        healthData.setHeartRateDay(buffer.get() & 0xFF);
        healthData.setBpDay(buffer.get() & 0xFF);
        return healthData;
    }

}
