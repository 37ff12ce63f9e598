/*
 * Decodes six unsigned version bytes from bytes 2-7 into TGVersionInfo, followed by the detail
 * version string.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGVersionInfo;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class VersionInfoParser extends PayloadFrame {

    public VersionInfoParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(2);

        TGVersionInfo versionInfo = new TGVersionInfo();
        versionInfo.setSdkVersion(buffer.get() & 0xFF);
        versionInfo.setHrAlgorithmVersion(buffer.get() & 0xFF);
        versionInfo.setSleepAlgorithmVersion(buffer.get() & 0xFF);
        versionInfo.setStepAlgorithmVersion(buffer.get() & 0xFF);
        versionInfo.setGestureAlgorithmVersion(buffer.get() & 0xFF);
        versionInfo.setPcbAlgorithmVersion(buffer.get() & 0xFF);
        // The detail string runs from byte 8 and leaves out the last four bytes, so a 20-byte
        // reply yields bytes 8-15 in the default charset.
        versionInfo.setDetailVersion(new String(raw, 8, raw.length - 8 - 4));
        return versionInfo;
    }

}
