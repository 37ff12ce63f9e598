// Stand-in for the inuker BLE library bundled with the G-series watch SDK: the GATT profile handed to IConnectResponse (not read by the app).
package com.inuker.bluetooth.library.model;
public class BleGattProfile { }
