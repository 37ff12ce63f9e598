/*
 * Decodes a data-updated notice: byte 3 is the type, and each of the low four bits of byte 4 sets
 * one boolean flag.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGDataUpdated;

import app.protocol.frame.SimpleFrame;

public final class DataUpdatedParser extends SimpleFrame {

    public DataUpdatedParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        TGDataUpdated dataUpdated = new TGDataUpdated();
        dataUpdated.setType(raw[3]);
        // Each test isolates one bit; byte 4 = 0x05 sets alarmUpdated1 and alarmUpdated2 only.
        dataUpdated.setAlarmUpdated1((raw[4] & 0x01) > 0);
        dataUpdated.setFirmwareError((raw[4] & 0x02) > 0);
        dataUpdated.setAlarmUpdated2((raw[4] & 0x04) > 0);
        dataUpdated.setRequestSyncWeather((raw[4] & 0x08) > 0);
        return dataUpdated;
    }

}
