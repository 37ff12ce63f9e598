/*
 * Stand-in for an S-series (TalBeTo SDK) watch, for Robolectric tests. It behaves like one watch:
 * it reads the bytes the SDK writes on characteristics af6/af1 of service af0 (exactly what
 * app.bluetooth.BleConnection writes), decodes them with the project's own frame codecs where they
 * exist, keeps every setting written to it, answers reads from that state and sends only the
 * measurements a test hands it (setBattery, addSteps, addSleep, addHeartRate, addSpo2); after
 * advertise() a BLE scan finds it. Command
 * numbers are com.talbeto.sdk.TGCommandManager's.
 *
 * Wiring (Robolectric 4.18 shadows; the real BleConnection/BleGattClient stay in place):
 *   grant BLUETOOTH_CONNECT and BLUETOOTH_SCAN (shadowOf(application).grantPermissions),
 *   shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true),
 *   SWatch watch = new SWatch("AA:BB:CC:DD:EE:01", "TE WATCH S1"); watch.setBattery(80);
 *   watch.attach();                       // before the app calls connect(mac)
 *   TGClient.init(context); TGClient.getInstance().connect(mac)   (or the screen that does it)
 *   then keep idling the main looper: shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2))
 *   once for BleGattClient's 2 s discovery delay, and in short steps while waiting for results,
 *   which the SDK posts to the main thread.
 * attach() sets a ShadowBluetoothDevice.BluetoothGattConnectionInterceptor: on connectGatt it
 * gives the ShadowBluetoothGatt the watch's service and puts a relay in front of the app's
 * BluetoothGattCallback. The shadow calls callbacks synchronously inside writeCharacteristic,
 * writeDescriptor and requestMtu; the relay hands every one to the watch's own "radio" thread, as
 * a real stack delivers them on a binder thread, and the watch's replies follow 20 ms later as
 * onCharacteristicChanged on the characteristic the request came in on.
 */
package app.standin;

import static com.talbeto.sdk.TGCommandManager.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;

import app.device.command.DateParser;
import app.device.command.GetAlarmsCommand;
import app.device.command.SetAlarmsCommand;
import app.protocol.frame.LongFrame;

import com.talbeto.sdk.bean.TGAlarm;
import com.talbeto.sdk.bean.TGHeartRateData;
import com.talbeto.sdk.bean.TGSleepData;
import com.talbeto.sdk.bean.TGStepData;
import com.talbeto.sdk.bean.TGSyncSpo2;
import com.talbeto.sdk.utils.Utils;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SWatch implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final String BASE = "-0000-1000-8000-00805f9b34fb";
    private static final UUID SERVICE = UUID.fromString("00000af0" + BASE), CHAR6 = UUID.fromString("00000af6" + BASE),
            CHAR1 = UUID.fromString("00000af1" + BASE), CCC = UUID.fromString("00002902" + BASE);

    public final String address, name;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "SWatch radio");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    private Integer battery;
    private boolean bound;
    private Date time;
    private List<TGAlarm> alarms = slots(new ArrayList<>());
    private final Map<Integer, byte[]> written = new HashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final Map<Integer, List<Object>> records = new HashMap<>();
    private final Map<Integer, Object> delivered = new HashMap<>();
    private final Map<UUID, LongFrame<byte[]>> assembling = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private ByteArrayOutputStream file;
    private String fileName;
    private int ackEvery = 1, packets;

    public SWatch(String address, String name) {
        this.address = address;
        this.name = name;
        for (int kind : new int[]{STEP, SLEEP, HEART_RATE, SPO2}) records.put(kind, new ArrayList<>());
    }

    /** Makes the next connectGatt to this address reach this watch. */
    public void attach() {
        ShadowBluetoothDevice device = Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        device.setName(name);
        device.setGattConnectionInterceptor(this);
    }

    @Override
    public void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = Shadows.shadowOf(newGatt);
        gatt = newGatt;
        app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : new UUID[]{CHAR6, CHAR1}) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new Relay());
        radio.execute(() -> shadow.notifyConnection(address));
    }

    public synchronized void setBattery(int level) { battery = level; }
    public synchronized void addSteps(TGStepData day) { records.get((int) STEP).add(day); }
    public synchronized void addSleep(TGSleepData night) { records.get((int) SLEEP).add(night); }
    public synchronized void addHeartRate(TGHeartRateData day) { records.get((int) HEART_RATE).add(day); }
    public synchronized void addSpo2(TGSyncSpo2 day) { records.get((int) SPO2).add(day); }

    public synchronized boolean isBound() { return bound; }
    public synchronized Date time() { return time; }
    public synchronized List<TGAlarm> alarms() { return new ArrayList<>(alarms); }
    /** Texts (first, second, third; null when absent) of each notification or call reminder received. */
    public synchronized List<String[]> messages() { return new ArrayList<>(messages); }
    /** What followed the two header bytes of the last request of this group and type. */
    public synchronized byte[] written(byte group, byte type) { return written.get(key(group, type)); }
    /** A file received whole, with checksum and MD5 matching. */
    public synchronized byte[] file(String name) { return files.get(name); }

    /** The watch advertises: every BLE scan started from now on hears it (its address and name) at this signal strength. */
    public void advertise(int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address), null, rssi, 0));
    }

    /** The wearer presses find-phone on the watch: 0 starts the ringing, 1 stops it. */
    public void findPhone(int state) {
        notifyApp(CHAR6, new byte[]{EVENT, FIND_PHONE, (byte) state});
    }

    private final class Relay extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) { radio.execute(() -> app.onConnectionStateChange(g, status, state)); }
        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) { radio.execute(() -> app.onServicesDiscovered(g, status)); }
        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) { radio.execute(() -> app.onDescriptorWrite(g, d, status)); }
        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) { radio.execute(() -> app.onMtuChanged(g, mtu, status)); }
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] data = c.getValue().clone();
            radio.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                receive(c.getUuid(), data);
            });
        }
    }

    private void notifyApp(UUID uuid, byte[] packet) {
        radio.schedule(() -> {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            c.setValue(packet);
            app.onCharacteristicChanged(gatt, c);
        }, 20, TimeUnit.MILLISECONDS);
    }

    private static int key(int group, int type) { return (group & 0xFF) << 8 | (type & 0xFF); }

    private synchronized void receive(UUID ch, byte[] d) {
        if (d[0] == 0x33) { longChunk(ch, d); return; }
        if (d[0] == (byte) 0xD1) { fileFrame(ch, d); return; }
        byte g = d[0], t = d[1];
        written.put(key(g, t), Arrays.copyOfRange(d, 2, d.length));
        if (g == HEALTH) { health(ch, t, d); return; }
        if (g == DEVICE && t == BATTERY) {
            // voltage, status and last charge are not known, so they go out as 0 (no charge recorded)
            if (battery != null) notifyApp(ch, new byte[]{g, t, 0, 0, 0, 0, (byte) (int) battery, 0, 0, 0, 0, 0, 0, 0});
            return;
        }
        if (g == DEVICE && (t == BIND || t == UNBIND)) { bound = t == BIND; notifyApp(ch, new byte[]{g, t, 0, 0}); return; }
        if (g == DEVICE && t == TIME) time = (Date) new DateParser(g, t).decode(d);
        // result 0 for every write; also RECORD_COUNT 0 and an at-once end of RECORD: no sport records are held
        notifyApp(ch, new byte[]{g, t, 0});
    }

    private void health(UUID ch, byte t, byte[] d) {
        int kind = t & 0x7F;
        if (kind == HEALTH_DAYS) {
            notifyApp(ch, new byte[]{HEALTH, t, 0, 0, (byte) records.get((int) STEP).size(), (byte) records.get((int) SLEEP).size(),
                    (byte) records.get((int) HEART_RATE).size(), 0});
            return;
        }
        if (d[2] == 2) { // end-of-sync acknowledgement: the record handed out is now synced
            List<Object> list = records.get(kind);
            if (list != null) list.remove(delivered.remove(kind));
            notifyApp(ch, new byte[]{HEALTH, t, 0});
            return;
        }
        Object r = pick(kind, (t & HISTORY) != 0);
        delivered.put(kind, r);
        List<byte[]> out = new ArrayList<>();
        if (r instanceof TGStepData) steps(t, (TGStepData) r, out);
        if (r instanceof TGSleepData) sleep(t, (TGSleepData) r, out);
        if (r instanceof TGHeartRateData) heart(t, (TGHeartRateData) r, out);
        for (byte[] p : out) notifyApp(ch, p);
        notifyApp(ch, new byte[]{HEALTH, END, 0});
    }

    /** Today's record for a current read, else the newest record before today. */
    private Object pick(int kind, boolean history) {
        Object best = null;
        for (Object r : records.get(kind)) {
            Date day = dateOf(r);
            boolean today = sameDay(day, new Date());
            if (history ? !today && (best == null || day.after(dateOf(best))) : today) best = r;
        }
        return best;
    }

    private static Date dateOf(Object r) {
        if (r instanceof TGStepData) return ((TGStepData) r).getDate();
        if (r instanceof TGSleepData) return ((TGSleepData) r).getDate();
        if (r instanceof TGHeartRateData) return ((TGHeartRateData) r).getDate();
        return ((TGSyncSpo2) r).getDate();
    }

    private static boolean sameDay(Date a, Date b) {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }

    /** A 20-byte health packet: 08, type, index, packet count, then fields from byte 4. */
    private static ByteBuffer packet(List<byte[]> out, byte t, int index, int count) {
        ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        b.put(HEALTH).put(t).put((byte) index).put((byte) count);
        out.add(b.array());
        return b;
    }

    private static ByteBuffer date(ByteBuffer b, Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return b.putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH));
    }

    /** StepDataParser's layout; three 5-byte items a packet. Fields the bean does not expose go out as 0. */
    private static void steps(byte t, TGStepData s, List<byte[]> out) {
        List<TGStepData.ItemBean> items = s.getItems() == null ? new ArrayList<>() : s.getItems();
        int count = 1 + (items.size() + 2) / 3;
        date(packet(out, t, 1, count), s.getDate()).putShort((short) s.getMinuteOffset()).put((byte) 0).put((byte) items.size()).put((byte) count);
        for (int i = 0; i < items.size(); i++) {
            ByteBuffer b = i % 3 == 0 ? packet(out, t, 3 + i / 3, count) : ByteBuffer.wrap(out.get(out.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
            TGStepData.ItemBean it = items.get(i);
            b.position(4 + i % 3 * 5);
            b.putShort((short) (it.getStepCount() << 2 | (it.getActiveTime() & 3) << 14));
            b.putShort((short) (it.getActiveTime() >> 2 & 3 | it.getCalories() << 2 | (it.getDistance() & 0xF) << 12));
            b.put((byte) (it.getDistance() >> 4));
        }
    }

    /** SleepDataParser's layout; eight 2-byte items a packet. */
    private static void sleep(byte t, TGSleepData s, List<byte[]> out) {
        List<TGSleepData.ItemBean> items = s.getItems() == null ? new ArrayList<>() : s.getItems();
        int count = 2 + (items.size() + 7) / 8;
        date(packet(out, t, 1, count), s.getDate()).put((byte) s.getEndHour()).put((byte) s.getEndMinute())
                .putShort((short) s.getTotalMinute()).put((byte) items.size()).put((byte) count);
        packet(out, t, 2, count).put((byte) 0).put((byte) 0).put((byte) s.getWakeCount()).putShort((short) s.getLightMinute())
                .putShort((short) s.getDeepMinute()).put((byte) 0).put((byte) 0).putShort((short) s.getEyeMoveMinute());
        for (int i = 0; i < items.size(); i += 8) {
            ByteBuffer b = packet(out, t, 3 + i / 8, count);
            for (TGSleepData.ItemBean it : items.subList(i, Math.min(i + 8, items.size()))) b.put((byte) it.getStatus()).put((byte) it.getDuration());
        }
    }

    /** HeartRateParser's layout; eight (offset, rate) pairs a packet. */
    private static void heart(byte t, TGHeartRateData h, List<byte[]> out) {
        List<TGHeartRateData.ItemBean> items = h.getItems() == null ? new ArrayList<>() : h.getItems();
        int count = 1 + (items.size() + 7) / 8;
        date(packet(out, t, 1, count), h.getDate()).putShort((short) h.getMinuteOffset()).put((byte) 0)
                .putShort((short) items.size()).put((byte) count);
        for (int i = 0; i < items.size(); i += 8) {
            ByteBuffer b = packet(out, t, 3 + i / 8, count);
            for (TGHeartRateData.ItemBean it : items.subList(i, Math.min(i + 8, items.size()))) b.put((byte) it.getOffset()).put((byte) it.getData());
        }
    }

    /** Gathers 0x33 chunks into one LongFrame packet with LongFrame's own feed. */
    private void longChunk(UUID ch, byte[] d) {
        LongFrame<byte[]> f = assembling.computeIfAbsent(ch, k -> longFrame((short) 0, null));
        if (f.parse(d) != 1) return;
        assembling.remove(ch);
        byte[] p = f.getResult();
        short cmd = ByteBuffer.wrap(p, 7, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
        byte[] payload = Arrays.copyOfRange(p, 11, p.length);
        if (cmd == ALARMS_GET) {
            sendLong(ch, new SetAlarmsCommand(cmd, alarms));
            return;
        }
        if (cmd == ALARMS_SET) alarms = slots((List<TGAlarm>) new GetAlarmsCommand(cmd).decode(p));
        if (cmd == MESSAGE || cmd == CALL_REMIND) messages.add(texts(payload));
        if (cmd == SYNC) {
            sendLong(ch, longFrame(cmd, payload[1] == 1 ? spo2(payload[2] == 0) : page(0, 0, false).array()));
            return;
        }
        sendLong(ch, longFrame(cmd, new byte[]{0}));
    }

    /** The watch's ten alarm slots: the shown alarms (isShow, type not 0) packed from the first, id = slot + 1; the rest unused (type 0). */
    private static List<TGAlarm> slots(List<TGAlarm> written) {
        List<TGAlarm> out = new ArrayList<>();
        for (TGAlarm a : written) if (a.isShow() && a.getType() != 0 && out.size() < 10) out.add(a);
        while (out.size() < 10) out.add(new TGAlarm());
        for (int i = 0; i < 10; i++) out.get(i).setId(i + 1);
        return out;
    }

    /** SetNotificationCommand's payload: flags for three texts, type, then each text present. */
    private static String[] texts(byte[] payload) {
        ByteBuffer b = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        b.position(2);
        boolean[] has = {b.get() == 1, b.get() == 1, b.get() == 1};
        b.position(7);
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            if (!has[i]) continue;
            b.get();
            byte[] text = new byte[b.getInt()];
            b.get(text);
            texts[i] = new String(text, StandardCharsets.UTF_8);
        }
        return texts;
    }

    /** GetSpo2SyncCommand's page: 14-byte header, then date, start time, 5 spare bytes, 6-byte items. */
    private byte[] spo2(boolean history) {
        TGSyncSpo2 s = (TGSyncSpo2) pick(SPO2, history);
        delivered.put((int) SPO2, s);
        if (s == null || s.getItems() == null || s.getItems().isEmpty()) return page(0, 0, false).array();
        boolean more = false;
        for (Object r : records.get((int) SPO2)) more |= history && r != s && !sameDay(dateOf(r), new Date());
        int n = s.getItems().size();
        ByteBuffer b = date(page(n, 13 + 6 * n, more), s.getDate()).putInt(0).put(new byte[5]);
        for (TGSyncSpo2.ItemBean it : s.getItems()) b.putInt(it.getUtcSeconds()).put((byte) it.getValue()).put((byte) it.getHeartRate());
        return b.array();
    }

    private static ByteBuffer page(int items, int length, boolean more) {
        ByteBuffer b = ByteBuffer.allocate(14 + (items == 0 ? 0 : length)).order(ByteOrder.LITTLE_ENDIAN);
        return b.put(new byte[3]).putShort((short) 0).putShort((short) items).putShort((short) 6).putInt(length).put((byte) (more ? 1 : 0));
    }

    private static LongFrame<byte[]> longFrame(short cmd, byte[] payload) {
        return new LongFrame<byte[]>(cmd) {
            @Override
            public byte[] encode() { return payload; }
            @Override
            public byte[] decode(byte[] raw) { return raw; }
            @Override
            public int getStep() { return 0; }
        };
    }

    /** Sends a LongFrame as 0x33 chunks; the chunk size keeps both CRC bytes in the last chunk, as LongFrame.feed needs. */
    private void sendLong(UUID ch, LongFrame<?> f) {
        int mtu = (f.encode().length + 13) % 239 == 1 ? 239 : 240;
        while (!f.isDone()) notifyApp(ch, f.nextChunk(mtu));
    }

    /** CommandFrame file transfer: begin (type, size, name), pin (ack interval), content, end (checksum, MD5). */
    private void fileFrame(UUID ch, byte[] d) {
        byte t = d[1];
        if (t == FILE_BEGIN) {
            fileName = new String(d, 8, d[7], StandardCharsets.UTF_8);
            file = new ByteArrayOutputStream();
            packets = 0;
        } else if (t == FILE_PIN) {
            ackEvery = d[2] & 0xFF;
        } else if (t == FILE_CONTENT) {
            file.write(d, 3, d.length - 3);
            if (++packets % ackEvery != 0) return;
        } else if (t == FILE_END) {
            byte[] all = file.toByteArray();
            int sum = ByteBuffer.wrap(d, 2, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
            boolean ok = sum == Utils.checkSum(all, all.length) && new String(d, 6, d.length - 6, StandardCharsets.US_ASCII).equals(md5(all));
            if (ok) files.put(fileName, all);
            notifyApp(ch, new byte[]{d[0], t, (byte) (ok ? 0 : 1)});
            return;
        }
        notifyApp(ch, new byte[]{d[0], t, 0});
    }

    private static String md5(byte[] data) {
        try {
            return Utils.bytesToHexString(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
