/*
 * Decodes a GPS status reply into a TGGpsStatus. After the first two payload bytes it reads a
 * one-byte run status and a little-endian two-byte count of valid hours.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGGpsStatus;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class GetGpsStatusCommand extends PayloadFrame {
    public GetGpsStatusCommand(byte major, byte minor) {
        super(major, minor);
    }

    @Override
    public Object decode(byte[] payload) {
        final ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(2);
        TGGpsStatus gpsStatus = new TGGpsStatus();
        short gpsState = bb.get();
        gpsStatus.setRunStatus(gpsState);
        // Masking keeps the count in 0..65535, so bytes FF 80 read as 0x80FF = 33023 rather than a
        // negative short.
        int effectiveHours = bb.getShort() & 0xFFFF;
        gpsStatus.setValidHours(effectiveHours);
        return gpsStatus;
    }
}
