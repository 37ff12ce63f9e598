// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
public interface IBatteryDataListener { void onDataChange(com.evmero.protocol.model.datas.BatteryData data); }
