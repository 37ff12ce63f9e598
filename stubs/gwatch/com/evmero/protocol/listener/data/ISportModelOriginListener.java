// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
import com.evmero.protocol.model.datas.SportModelOriginHeadData;
import com.evmero.protocol.model.datas.SportModelOriginItemData;
import java.util.List;
public interface ISportModelOriginListener {
    void onHeadChangeListListener(SportModelOriginHeadData head); void onItemChangeListListener(List<SportModelOriginItemData> items);
    void onReadOriginProgressDetail(int day, String date, int allPackage, int currentPackage); void onReadOriginProgress(float progress); void onReadOriginComplete();
}
