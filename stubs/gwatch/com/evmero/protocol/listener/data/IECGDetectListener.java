// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
import com.evmero.protocol.model.datas.*;
public interface IECGDetectListener { void onEcgDetectInfoChange(EcgDetectInfo info); void onEcgDetectStateChange(EcgDetectState state); void onEcgDetectResultChange(EcgDetectResult result); void onEcgADCChange(int[] samples); }
