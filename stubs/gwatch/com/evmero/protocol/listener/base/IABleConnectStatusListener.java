// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.base;
/** status 16 connected, 32 disconnected. */
public abstract class IABleConnectStatusListener { public abstract void onConnectStatusChanged(String mac, int status); }
