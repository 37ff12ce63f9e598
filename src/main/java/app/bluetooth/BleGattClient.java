/*
 * Manages one BLE GATT link. connect() resolves the device from an address and opens a GATT
 * connection, and the GATT callbacks drive everything after that. After a successful connect,
 * service discovery is scheduled 2 s later. Discovery subscribes to the notifying characteristics
 * of one service and queues their descriptors on the transport, a BleConnection, which enables
 * them one at a time before the MTU callback reports success. A disconnect closes the GATT and,
 * while an address is kept and the adapter is not off or turning off, starts a ReconnectTask that
 * retries at growing intervals. State changes reach the listener on the main thread, and connect,
 * close, disconnect and retry attempts run under lock.
 */
package app.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.talbeto.sdk.Connection;
import com.talbeto.sdk.utils.Utils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * 蓝牙连接管理类，负责管理蓝牙连接的创建、断开、重连等操作，以及处理蓝牙状态和连接状态的变化。
 */
public class BleGattClient {

    /**
     * Application context, used for connectGatt so the client does not hold on to a shorter-lived
     * context.
     */
    public final Context appContext;
    public BluetoothManager bluetoothManager;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Resolved remote device; close nulls it, and the reconnect task resolves it again from
     * address.
     */
    public BluetoothDevice device = null;
    /**
     * Current GATT handle; connect closes any previous handle before replacing it, and close nulls
     * it.
     */
    public BluetoothGatt gatt;
    /**
     * Last address passed to connect. While it is non-null, Bluetooth turning on triggers a
     * reconnect and a disconnect may schedule retries; close(true, ...) clears it.
     */
    public String address;
    /**
     * Active retry schedule, or null when none runs; close creates one only when this is null, so
     * at most one schedule exists at a time.
     */
    public ReconnectTask reconnectTask;
    /**
     * Receives discovery, write, notification, descriptor and MTU events; every callback casts it
     * to BleConnection.
     */
    public Transport transport = null;
    /**
     * Must be a BleConnection, because notifyConnectionState casts it.
     */
    public StateListener stateListener = null;

    public BleGattClient(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Reads connectionState when it runs. Any state other than STATE_CONNECTED (2) first resets
     * the BleConnection's connectState to 0 and ready to false, so a lost link clears the stored
     * MTU and readiness before the callback sees the new state.
     */
    private void notifyConnectionState() {
        StateListener listener = stateListener;
        if (listener != null) {
            int state = connectionState;
            BleConnection bleConnection = (BleConnection) listener;
            if (state != 2) {
                bleConnection.connectState = 0;
                bleConnection.ready = false;
            }
            Connection.Callback cb = bleConnection.callback;
            if (cb != null) {
                cb.onConnectionStateChange(state);
            }
        }
    }

    /**
     * 连接状态
     */
    public int connectionState = 0;
    /**
     * Serialises changes to gatt, device, address, connectionState and reconnectTask between GATT
     * callback threads and main-thread work.
     */
    public final Object lock = new Object();
    /**
     * Written by stateReceiver. It starts as STATE_OFF, so isReconnectable stays false until an
     * adapter state broadcast arrives.
     */
    public int bluetoothState = BluetoothAdapter.STATE_OFF;

    /**
     * Dispatches even when the state is unchanged, so repeated calls with the same value repeat
     * the listener callback.
     */
    public final void setConnectionState(int state) {
        if (connectionState != state) {
            connectionState = state;
        }
        dispatchConnectionState();
    }

    /**
     * Reads gatt at run time, so it does nothing if close has already nulled the handle; close
     * also removes it from the handler.
     */
    public final Runnable discoverRunnable = () -> {
        BluetoothGatt currentGatt = gatt;
        if (currentGatt != null) currentGatt.discoverServices();
    };
    /**
     * Main-looper handler that runs discovery, reconnect retries and listener callbacks.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only requests the disconnect and marks STATE_DISCONNECTING. The later STATE_DISCONNECTED
     * callback does the close and decides on retries.
     */
    public void disconnect() {
        synchronized (lock) {
            BluetoothGatt currentGatt = gatt;
            if (currentGatt != null) currentGatt.disconnect();
            setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
        }
    }

    /**
     * Calls the listener inline on the main thread and posts it otherwise. A posted call reports
     * the state current when it runs, not when it was posted.
     */
    public final void dispatchConnectionState() {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            notifyConnectionState();
        } else {
            handler.post(this::notifyConnectionState);
        }
    }

    /**
     * Returns false when there is no adapter or address, or while a connect is already in
     * progress; true means only that an attempt started with autoConnect off. A successful start
     * cancels pending retries and remembers the address.
     */
    public boolean connect(String address) {
        if (bluetoothAdapter == null || address == null) return false;
        device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) return false;
        synchronized (lock) {
            if (connectionState == BluetoothProfile.STATE_CONNECTING) return false;
            setConnectionState(BluetoothProfile.STATE_CONNECTING);
            cancelReconnect();
            this.address = address;

            // Closing the previous handle first keeps a single GATT object registered for this
            // client.
            if (gatt != null) gatt.close();
            gatt = device.connectGatt(appContext, false, gattCallback);
        }
        return true;
    }

    /**
     * Tears the link down and picks what follows: clearAddress forgets the address and stops
     * retries, reconnectable starts a schedule if none exists, and anything else stops retries.
     * Example: the stack reports a disconnect while an address is kept and Bluetooth is on, so
     * close(false, true) creates a ReconnectTask whose first attempt runs 2 s later.
     */
    public final void close(boolean clearAddress, boolean reconnectable) {
        synchronized (lock) {
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
            if (gatt != null) {
                gatt.close();
                gatt = null;
                device = null;
            }
            // Drops a pending discovery so it cannot run against a later connection's handle.
            handler.removeCallbacks(discoverRunnable);
            if (clearAddress) {
                address = null;
                cancelReconnect();
            } else if (reconnectable) {
                if (reconnectTask == null) {
                    reconnectTask = new ReconnectTask();
                    reconnectTask.scheduleReconnect();
                }
            } else {
                cancelReconnect();
            }
        }
    }

    /**
     * True only when an address is remembered and the adapter is neither off nor turning off;
     * states such as turning on count as reconnectable.
     */
    public static boolean isReconnectable(BleGattClient connection) {
        return connection.address != null
                && connection.bluetoothState != BluetoothAdapter.STATE_OFF
                && connection.bluetoothState != BluetoothAdapter.STATE_TURNING_OFF;
    }

    /**
     * Removes the queued retry and forgets the task, so the next close can start a fresh schedule
     * with a new start time.
     */
    public final void cancelReconnect() {
        ReconnectTask task = reconnectTask;
        if (task != null) {
            handler.removeCallbacks(task.retryRunnable);
            reconnectTask = null;
        }
    }

    /**
     * Retry schedule timed from the task's creation: every 2 s for the first 5 minutes, every
     * minute until 35 minutes, then every 5 minutes until 155 minutes, after which it posts
     * nothing. Example: at 40 minutes elapsed, the next attempt is posted 5 minutes later.
     */
    public class ReconnectTask {
        public final long startTime;
        public final Runnable retryRunnable = this::attemptReconnect;

        public ReconnectTask() {
            this.startTime = System.currentTimeMillis();
        }

        /**
         * Skips the connect when the address was cleared or a connection is in progress or
         * established, but still schedules the next attempt. The schedule ends through
         * cancelReconnect or when the time window runs out.
         */
        private void attemptReconnect() {
            synchronized (lock) {
                if (address != null) {
                    int prevState = connectionState;
                    if (connectionState != BluetoothProfile.STATE_CONNECTING
                            && connectionState != BluetoothProfile.STATE_CONNECTED) {
                        String doConnectAddress = address;
                        // 断开时 device 已被清空，需按地址重新获取
                        if (device == null && bluetoothAdapter != null) {
                            device = bluetoothAdapter.getRemoteDevice(doConnectAddress);
                        }
                        if (device != null) {
                            // Marking the state as connecting first makes connect() and later
                            // attempts back off while this one is pending.
                            setConnectionState(BluetoothProfile.STATE_CONNECTING);
                            gatt = device.connectGatt(appContext, false, gattCallback);
                        }
                    }
                }
            }
            scheduleReconnect();
        }

        public void scheduleReconnect() {
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 5 * 60 * 1000L) {
                handler.postDelayed(retryRunnable, 2000L);
            } else if (elapsed < 35 * 60 * 1000L) {
                handler.postDelayed(retryRunnable, 60000L);
            } else if (elapsed < 155 * 60 * 1000L) {
                handler.postDelayed(retryRunnable, 5 * 60000L);
            }
        }
    }

    /**
     * On STATE_ON it reconnects to a remembered address. On STATE_OFF it closes but keeps the
     * address and schedules no retries, so the next STATE_ON reconnects.
     */
    public final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // A missing extra counts as STATE_OFF.
                bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
                String.format(Locale.getDefault(), "bluetoothState=%d", bluetoothState);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_ON:
                        String reconnectAddress = address;
                        if (reconnectAddress != null)
                            connect(reconnectAddress);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        close(false, false);
                        break;
                    default:
                        break;
                }
            }
        }
    };

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            int btState = bluetoothState;
            // Only a successful connect sets STATE_CONNECTED, stops retries and schedules
            // discovery 2 s later. A connected state reported with a failing status matches
            // neither branch and is ignored.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                synchronized (lock) {
                    if (connectionState != newState) {
                        connectionState = newState;
                    }
                    dispatchConnectionState();
                    cancelReconnect();
                }
                handler.postDelayed(discoverRunnable, 2000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                boolean reconnectable = isReconnectable(BleGattClient.this);
                BleGattClient.this.close(false, reconnectable);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (transport != null) {
                    BleConnection bleConnection = (BleConnection) transport;
                    bleConnection.descriptors.clear();
                    BluetoothGatt currentGatt = bleConnection.gattClient.gatt;
                    List<BluetoothGattService> services;
                    services = currentGatt == null ? null : currentGatt.getServices();
                    if (services == null || services.isEmpty()) {
                        bleConnection.notifyConnectResult(10002);
                    } else {
                        for (BluetoothGattService service : services) {
                            UUID uuid = service.getUuid();
                            if (SERVICE_UUID.equalsIgnoreCase(uuid.toString())) {
                                for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                        BleGattClient owner = bleConnection.gattClient;
                                        BluetoothGatt notifyGatt;
                                        // Descriptors are queued only when
                                        // setCharacteristicNotification succeeds, which here also
                                        // requires an adapter and a live gatt.
                                        boolean setNotification = owner.bluetoothAdapter != null
                                                && (notifyGatt = owner.gatt) != null
                                                && notifyGatt.setCharacteristicNotification(characteristic, true);
                                        if (setNotification) {
                                            bleConnection.descriptors.addAll(characteristic.getDescriptors());
                                        }
                                    }
                                }
                            }
                        }
                        bleConnection.descriptorIndex = 0;
                        bleConnection.enableNextDescriptor();
                    }
                }
            } else {
                disconnect();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // 读取结果无需处理
        }

        // Passes each write completion to the packet listener, with success meaning GATT_SUCCESS
        // and the bytes taken from the characteristic's current value.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            String.format(Locale.getDefault(), "%s => %s(%d)", characteristic.getUuid().toString(), Utils.formatBytes(value), status);
            if (transport != null) {
                BleConnection bleConnection = (BleConnection) transport;
                byte[] sent = characteristic.getValue();
                Connection.OnPacketListener listener = bleConnection.packetListener;
                if (listener != null) {
                    listener.onSendPacket(sent, status == BluetoothGatt.GATT_SUCCESS);
                }
            }
        }

        // Forwards each notification's bytes to the packet listener's onRecvPacket.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            String.format(Locale.getDefault(), "%s <= %s", characteristic.getUuid().toString(), Utils.formatBytes(value));
            if (transport != null) {
                BleConnection bleConnection = (BleConnection) transport;
                byte[] received = characteristic.getValue();
                Connection.OnPacketListener listener = bleConnection.packetListener;
                if (listener != null) {
                    listener.onRecvPacket(received);
                }
            }
        }

        // A failed descriptor write reports 10003 and does not advance the chain; a successful one
        // enables the next descriptor.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            UUID uuid = descriptor.getUuid();
            uuid.toString();
            if (transport != null) {
                BleConnection bleConnection = (BleConnection) transport;
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    bleConnection.notifyConnectResult(10003);
                } else {
                    bleConnection.enableNextDescriptor();
                }
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // 信号强度无需处理
        }

        // A successful change stores the MTU in connectState. Once every descriptor is enabled it
        // answers the MTU request and also reports connect result 0; an earlier change (the stack
        // negotiating on its own) is only stored. A failed change disconnects.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (transport != null) {
                    BleConnection bleConnection = (BleConnection) transport;
                    // Example: with 3 queued descriptors and descriptorIndex 3, the queue is
                    // finished, so the MTU is stored and result 0 is reported; with index 1 the
                    // MTU is only stored.
                    if (bleConnection.descriptors.isEmpty()
                            || bleConnection.descriptorIndex < bleConnection.descriptors.size()) {
                        bleConnection.connectState = mtu;
                    } else {
                        bleConnection.connectState = mtu;
                        bleConnection.notifyConnectResult(0);
                    }
                }
            } else {
                disconnect();
            }
        }
    };
    /**
     * Service whose notifying characteristics are subscribed; it is compared with the UUID string
     * ignoring case.
     */
    private static final String SERVICE_UUID = "00000af0-0000-1000-8000-00805f9b34fb";

    /**
     * Marker type; the GATT callbacks cast it to BleConnection.
     */
    public interface Transport {

    }

    /**
     * Marker type; notifyConnectionState casts it to BleConnection.
     */
    public interface StateListener {

    }
}
