/*
 * Decodes a GPS information reply into a TGGpsInfo. After the first two payload bytes it reads
 * little-endian fields in a fixed order: error code, firmware version, AGPS info and error code, a
 * date, start mode and GNSS category.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGGpsInfo;
import com.talbeto.sdk.utils.Utils;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public final class GetGpsInfoCommand extends PayloadFrame {
    public GetGpsInfoCommand(byte major, byte minor) {
        super(major, minor);
    }

    @Override
    public Object decode(byte[] payload) {
        final ByteBuffer bb = ByteBuffer.wrap(payload);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) bb).position(2);
        TGGpsInfo gpsInfo = new TGGpsInfo();
        short res0 = bb.get();
        gpsInfo.setErrCode(res0);
        int time = bb.getInt();
        gpsInfo.setFwVersion(time);
        int cat1 = bb.getInt();
        gpsInfo.setAgpsInfo(cat1);
        short agpsErrorCode = bb.get();
        gpsInfo.setAgpsErrorCode(agpsErrorCode);
        // The year is sent as an offset from 2000, so a byte of 24 gives 2024; month, day, hour
        // and minute follow as one byte each.
        int yy = 2000 + bb.get();
        int m = bb.get();
        int d = bb.get();
        int h = bb.get();
        int min = bb.get();
        Date date = Utils.convertDate(yy, m, d, h, min);
        gpsInfo.setDate(date);
        short startMode = bb.get();
        gpsInfo.setStartMode(startMode);
        short gnsCategory = bb.get();
        gpsInfo.setGns(gnsCategory);
        return gpsInfo;
    }
}
