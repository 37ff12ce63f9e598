/*
 * Runs Bluetooth LE scans over the default adapter, using BluetoothLeScanner with a ScanCallback
 * on API 21 and later and the legacy startLeScan below it. startScan sets the scanning flag and
 * posts a main-thread task that stops the scan after the timeout. stopScanInternal clears the
 * flag, cancels that task and stops whichever scan API was used. Found devices and failures are
 * fanned out to the registered listeners, and onScanFinished reaches them only when the timeout
 * ends the scan.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.sdk.Scanner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 蓝牙扫描器
 */
public class BleScanner implements Scanner {
    public BluetoothAdapter adapter;
    public ScanResultCallback lollipopCallback = null;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean scanning = false;
    /**
     * Copy-on-write, so listeners may be added or removed while results are being delivered
     * without breaking the loops.
     */
    public final List<OnScanListener> listeners = new CopyOnWriteArrayList<>();
    public static Scanner instance;

    /**
     * Passes true, so a timed-out scan also calls onScanFinished on each listener.
     */
    public final Runnable stopScanTask = new Runnable() {
        @Override
        public void run() {
            stopScanInternal(true);
        }
    };

    @Override
    public void addOnScanListener(OnScanListener listener) {
        // The contains check keeps each listener registered once, so it receives each event once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public boolean disable() {
        return null != adapter && adapter.disable();
    }

    public final BluetoothAdapter.LeScanCallback legacyCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
            // Only the device is passed on; rssi and scanRecord are dropped.
            for (OnScanListener l : listeners) {
                l.onScanResult(device);
            }
        }
    };

    @Override
    public boolean enable() {
        return null != adapter && adapter.enable();
    }

    @Override
    public boolean initialize() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (null != adapter && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            lollipopCallback = new ScanResultCallback();
        }
        return null != adapter;
    }

    @Override
    public boolean isEnabled() {
        return null != adapter && adapter.isEnabled();
    }

    @Override
    public boolean isScanning() {
        return this.scanning;
    }

    @Override
    public void removeOnScanListener(OnScanListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean startScan(int timeoutInSeconds) {
        if (null == adapter) {
            return false;
        }

        if (!adapter.isEnabled()) {
            return false;
        }

        // A repeated start returns true without posting a second timeout or restarting the scan.
        if (scanning) {
            return true;
        }

        scanning = true;
        adapter.isDiscovering();

        // A zero or negative timeout becomes 10 s: startScan(0) posts the stop after 10000 ms,
        // startScan(30) after 30000 ms.
        int seconds = timeoutInSeconds > 0 ? timeoutInSeconds : 10;
        handler.postDelayed(stopScanTask, seconds * 1000);// 设置超时自动停止

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 从L开始支持
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            // With no LE scanner no scan starts, yet scanning stays true and true is returned
            // until the timeout or stopScan clears it.
            if (null != bluetoothLeScanner) {
                bluetoothLeScanner.startScan(lollipopCallback);
            }
        } else {
            adapter.startLeScan(legacyCallback);
        }
        return true;
    }

    @Override
    public boolean stopScan() {
        return stopScanInternal(false);
    }

    public final Boolean stopScanInternal(boolean timeout) {
        if (null == adapter) {
            return false;
        }

        if (!scanning) {
            return true;
        }

        scanning = false;
        adapter.isDiscovering();
        // Removing the task keeps a manual stop from triggering a later timeout stop.
        handler.removeCallbacks(stopScanTask);// 解绑超时自动停止

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothLeScanner bluetoothLeScanner = adapter.getBluetoothLeScanner();
            if (null != bluetoothLeScanner) {
                bluetoothLeScanner.stopScan(lollipopCallback);
            }
        } else {
            adapter.stopLeScan(legacyCallback);
        }
        if (timeout) {
            for (OnScanListener l : new ArrayList<>(listeners)) {
                l.onScanFinished();
            }
        }
        return true;
    }

    public class ScanResultCallback extends ScanCallback {
        @Override
        public void onScanFailed(int errorCode) {
            // Passes false, so listeners get onScanFailed but no onScanFinished; they are notified
            // even if the scan had already stopped.
            stopScanInternal(false);
            for (OnScanListener listener : new ArrayList<>(listeners)) {
                listener.onScanFailed(errorCode);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            for (OnScanListener listener : listeners) {
                listener.onScanResult(result.getDevice());
            }
        }
    }
}
