// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.base;
import com.inuker.bluetooth.library.model.BleGattProfile;
public interface IConnectResponse { void connectState(int code, BleGattProfile profile, boolean isOadModel); }
