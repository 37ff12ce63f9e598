// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
import com.evmero.protocol.model.datas.*;
import java.util.List;
public interface IOriginData3Listener {
    void onOriginFiveMinuteListDataChange(List<OriginData3> list); void onOriginHalfHourDataChange(OriginHalfHourData data);
    void onOriginHRVOriginListDataChange(List<HRVOriginData> list); void onOriginSpo2OriginListDataChange(List<Spo2hOriginData> list);
    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage); void onReadOriginProgress(float progress); void onReadOriginComplete();
}
