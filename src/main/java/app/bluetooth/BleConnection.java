/*
 * Implements the SDK Connection over a BleGattClient that init builds. init fetches the adapter
 * from the system Bluetooth service, registers the client's receiver for adapter state changes and
 * installs this object as the client's transport and state listener. connect, disconnect and close
 * are forwarded to that client. Each enableNextDescriptor call writes the notification-enable
 * value to one queued descriptor; once the queue is drained it either requests MTU 243 or reports
 * through notifyConnectResult. send writes to service 0af0 only while the link is connected and
 * ready is true.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;

import com.talbeto.sdk.Connection;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙连接管理类
 */
public class BleConnection implements Connection, BleGattClient.Transport, BleGattClient.StateListener {
    public final Context context;
    public BleGattClient gattClient;
    public Callback callback;
    public OnPacketListener packetListener;

    /**
     * The MTU from the last onMtuChanged, 0 until one arrives. When all descriptors are enabled,
     * 243 reports success at once. Any other value requests MTU 243 first.
     */
    public int connectState = 0;//连接状态
    /**
     * Set only by notifyConnectResult, true for result 0; send returns false while this is false,
     * even when the link is up.
     */
    public boolean ready = false;// 是否已准备好进行通讯

    //需要使能通知的描述符，以及当前处理到的位置
    public int descriptorIndex = 0;
    /**
     * Worked through in order by enableNextDescriptor using descriptorIndex; written entries stay
     * in the list.
     */
    public final List<BluetoothGattDescriptor> descriptors = new ArrayList<>();

    public BleConnection(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 通知连接结果
     * @param result 连接结果，0表示成功
     */
    public final void notifyConnectResult(int result) {
        // Any nonzero code, such as 1001 from an MTU request that was not sent, leaves ready false
        // and goes to onError instead of onReady.
        ready = result == 0;
        if (ready) {
            // This branch needs gattClient and its device to be set, since both are dereferenced
            // before the callback check.
            BluetoothDevice device = gattClient.device;
            if (null != callback) {
                callback.onReady(device.getName(), device.getAddress());
            }
        } else {
            if (null != callback) {
                callback.onError(result);
            }
        }
    }

    @Override
    public void close() {
        if (null != gattClient) {
            gattClient.close(true, false);
        }
    }

    @Override
    public boolean connect(String address) {
        return null != gattClient && gattClient.connect(address);
    }

    @Override
    public void disconnect() {
        if (null != gattClient) {
            gattClient.disconnect();
        }
    }

    @Override
    public boolean init() {
        // Each init builds a new BleGattClient. This object becomes its transport and state
        // listener only if adapter setup succeeds.
        gattClient = new BleGattClient(context);
        // 获取蓝牙适配器并监听其状态变化
        boolean initialized;
        if (null == gattClient.bluetoothAdapter) {
            if (null == gattClient.bluetoothManager) {
                gattClient.bluetoothManager = (BluetoothManager) gattClient.appContext.getSystemService("bluetooth");
            }
            BluetoothManager manager = gattClient.bluetoothManager;
            if (null != manager) {
                gattClient.bluetoothAdapter = manager.getAdapter();
                initialized = null != gattClient.bluetoothAdapter;
                if (initialized) {
                    // The adapter's current state is stored before the state-change receiver is
                    // registered, so the client starts from a known value.
                    gattClient.bluetoothState = gattClient.bluetoothAdapter.getState();
                    IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
                    gattClient.appContext.registerReceiver(gattClient.stateReceiver, filter);
                }
            } else {
                initialized = false;
            }
        } else {
            initialized = true;
        }
        if (initialized) {
            gattClient.transport = this;
            gattClient.stateListener = this;
            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        // 连接状态为2时表示已连接
        return null != gattClient && gattClient.connectionState == 2;
    }

    @Override
    public boolean send(byte[] data, int type) {
        // Both checks are needed: a link in state 2 cannot be used until notifyConnectResult(0)
        // has set ready.
        if (!isConnected() || !this.ready) {
            return false;
        }

        UUID serviceUuid = UUID.fromString("00000af0-0000-1000-8000-00805f9b34fb");
        BluetoothGatt gatt = gattClient.gatt;
        BluetoothGattService service = null == gatt ? null : gatt.getService(serviceUuid);
        if (null == service) {
            return false;
        }
        // Type 1 selects characteristic 0af6; every other type, including 0 and 2, writes to 0af1.
        String uuidString = type == 1
                ? "00000af6-0000-1000-8000-00805f9b34fb"
                : "00000af1-0000-1000-8000-00805f9b34fb";
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(uuidString));
        if (null == characteristic) {
            return false;
        }
        characteristic.setValue(data);
        // Written without response, so the returned flag only tells whether the write was started.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

        boolean written = false;
        if (null != gattClient.bluetoothAdapter) {
            BluetoothGatt currentGatt = gattClient.gatt;
            if (null != currentGatt) {
                written = currentGatt.writeCharacteristic(characteristic);
            }
        }
        return written;
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setOnPacketListener(OnPacketListener listener) {
        this.packetListener = listener;
    }

    /**
     * 启用队列中的下一个通知描述；全部启用后请求修改MTU或直接通知连接结果
     */
    public final void enableNextDescriptor() {
        // One descriptor per call. With three queued, calls one to three write them and move
        // descriptorIndex from 0 to 3; the fourth call takes the MTU branch.
        if (descriptorIndex < descriptors.size()) {
            BluetoothGattDescriptor descriptor = descriptors.get(descriptorIndex);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            BluetoothGatt gatt = gattClient.gatt;
            if (null != gatt) {
                // If gatt is null this descriptor is skipped, but descriptorIndex still advances.
                gatt.writeDescriptor(descriptor);
            }
            descriptor.getUuid().toString();
            descriptorIndex++;
        } else {
            if (connectState != 243) {
                // MTU 243 is requested only with an adapter, a gatt and connectionState 2; if any
                // is missing or requestMtu returns false, the result is 1001, and when it is sent
                // nothing is reported in this call.
                boolean mtuRequestSent = false;
                if (null != gattClient.bluetoothAdapter) {
                    BluetoothGatt gatt = gattClient.gatt;
                    if (null != gatt && gattClient.connectionState == 2) {
                        mtuRequestSent = gatt.requestMtu(243);
                    }
                }
                if (!mtuRequestSent) {
                    notifyConnectResult(1001);
                }
            } else {
                notifyConnectResult(0);
            }
        }
    }
}
