/*
 * Declares control of the Bluetooth adapter and of scans with a timeout in seconds; registered
 * listeners hear each device found, the end of a scan, or a failure code.
 */
package com.talbeto.sdk;

import android.bluetooth.BluetoothDevice;

/**
 * Finds watches nearby; implemented by app.bluetooth.BleScanner.
 */
public interface Scanner {
    void addOnScanListener(OnScanListener listener);

    void removeOnScanListener(OnScanListener listener);

    boolean initialize();

    boolean enable();

    boolean disable();

    boolean isEnabled();

    boolean isScanning();

    boolean startScan(int timeoutInSeconds);

    boolean stopScan();

    interface OnScanListener {
        void onScanResult(BluetoothDevice device);

        void onScanFinished();

        void onScanFailed(int errorCode);
    }
}
