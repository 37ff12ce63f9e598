/*
 * Decodes a device information reply into TGDeviceInfo: an unsigned 16-bit little-endian id at
 * bytes 2-3, then ten single-byte fields read in order through byte 13.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGDeviceInfo;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 设备信息解析器
 */
public final class DeviceInfoParser extends PayloadFrame {

    public DeviceInfoParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        TGDeviceInfo deviceInfo = new TGDeviceInfo();
        deviceInfo.setId(buffer.getShort() & 0xFFFF);
        // Each single byte is masked to 0-255, so 0xFF reads as 255, not -1.
        deviceInfo.setVersionCode(buffer.get() & 0xFF);
        deviceInfo.setRunMode(buffer.get() & 0xFF);
        deviceInfo.setBatteryStatus(buffer.get() & 0xFF);
        deviceInfo.setEnerge(buffer.get() & 0xFF);
        deviceInfo.setPairFlag(buffer.get() & 0xFF);
        deviceInfo.setRebootFlag(buffer.get() & 0xFF);
        // Only a byte exactly equal to 1 counts as having a detail version; 0 or any other value
        // gives false.
        deviceInfo.setHasDetailVersion(buffer.get() == 1);
        deviceInfo.setBindConfirm(buffer.get() & 0xFF);
        deviceInfo.setPlatform(buffer.get() & 0xFF);
        deviceInfo.setResFlag(buffer.get() & 0xFF);
        return deviceInfo;
    }
}
