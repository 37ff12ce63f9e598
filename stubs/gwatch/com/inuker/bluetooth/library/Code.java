// Stand-in for the inuker BLE library bundled with the G-series watch SDK: result codes.
package com.inuker.bluetooth.library;
public final class Code { public static final int REQUEST_SUCCESS = 0, REQUEST_FAILED = -1; }
