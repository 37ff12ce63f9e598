// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
import com.evmero.protocol.model.datas.SleepData;
public interface ISleepDataListener { void onSleepDataChange(String day, SleepData data); void onSleepProgress(float progress); void onSleepProgressDetail(String day, int packageNumber); void onReadSleepComplete(); }
