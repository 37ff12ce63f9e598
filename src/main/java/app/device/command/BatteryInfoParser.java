/*
 * Decodes a battery reply into a TGBatteryInfo. Little-endian fields are read in a fixed order
 * from byte 2 onward, after the two header bytes. A charging timestamp that is all zero yields no
 * last-charging date.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGBatteryInfo;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BatteryInfoParser extends PayloadFrame {

    public BatteryInfoParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        TGBatteryInfo batteryInfo = new TGBatteryInfo();
        batteryInfo.setType(buffer.get());
        // Voltage is an unsigned 16-bit little-endian value, so bytes 0x10, 0x0E give 0x0E10 =
        // 3600; the mask keeps values above 32767 from turning negative.
        batteryInfo.setVoltage(buffer.getShort() & 0xFFFF);
        batteryInfo.setStatus(buffer.get());
        batteryInfo.setLevel(buffer.get());
        int year = buffer.getShort() & 0xFFFF;
        byte month = buffer.get();
        byte day = buffer.get();
        byte hour = buffer.get();
        byte minute = buffer.get();
        byte second = buffer.get();
        // Zero in all six timestamp fields marks no recorded charge, so lastCharging stays null
        // instead of being converted.
        if (year == 0 && month == 0 && day == 0 && hour == 0 && minute == 0 && second == 0) {
            batteryInfo.setLastCharging(null);
        } else {
            batteryInfo.setLastCharging(Utils.convertDate(year, month, day, hour, minute, second));
        }
        return batteryInfo;
    }
}
