/*
 * Stand-in only (no such class in the YC BT SDK): the one A-series watch that YCBTClient talks to. It keeps
 * what the app writes to it and answers reads from that state; measurements are only those a test hands it.
 * Tests: advertise(mac, name, rssi) puts it in range (a scan finds it, connectBle links to it); written(cmd)
 * is the argument list of the last YCBTClient command cmd that reached it (e.g. "settingLanguage" -> [1],
 * "appSengMessageToDevice" -> [0, title, text]; settingConfigInDifWorkingModes is kept per mode/type as
 * "settingConfigInDifWorkingModes:mode/type"); alarms() its alarm list; setBattery, addHistory (records
 * answered by healthHistoryData(type), maps as the SDK gives them), addEcg (a record for collectEcgList, its
 * samples as 16-bit little-endian bytes), support(fn) (isSupportFunction), setDiagnosis (AITools' answer),
 * sendRealData (to a running ECG test or sport), sendToApp (an event from the watch), dropConnection, reset.
 */
package com.yucheng.ycbtsdk;

import com.yucheng.ycbtsdk.bean.ScanDeviceBean;
import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class YCWatch {
    static ScanDeviceBean watch;
    static volatile boolean connected;
    static volatile BleScanResponse scan;
    static volatile long scanEnd;
    static volatile Integer battery;
    static volatile BleRealDataResponse real;
    static volatile BleDeviceToAppDataResponse toApp;
    static volatile AITools.AIDataBean diagnosis;
    static final List<BleConnectResponse> stateListeners = new CopyOnWriteArrayList<>();
    static final Map<String, List<Object>> written = new ConcurrentHashMap<>();
    static final List<HashMap<String, Object>> alarms = new CopyOnWriteArrayList<>();
    static final Map<Integer, List<HashMap<String, Object>>> history = new ConcurrentHashMap<>();
    static final List<HashMap<String, Object>> ecgs = new CopyOnWriteArrayList<>();
    static final Set<String> functions = ConcurrentHashMap.newKeySet();

    private YCWatch() {}

    public static void advertise(String mac, String name, int rssi) {
        watch = new ScanDeviceBean(mac, name, rssi);
        BleScanResponse s = scan;
        if (s != null && System.currentTimeMillis() < scanEnd && !connected) s.onScanResponse(0, watch);
    }

    public static List<Object> written(String command) { return written.get(command); }

    public static List<HashMap<String, Object>> alarms() { return alarms; }

    public static boolean isConnected() { return connected; }

    public static void setBattery(int percent) { battery = percent; }

    public static void addHistory(int type, Map<String, Object> record) {
        history.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(new HashMap<>(record));
    }

    public static void addEcg(long sendTime, long startTime, byte[] samples) {
        HashMap<String, Object> ecg = new HashMap<>();
        ecg.put("collectSendTime", sendTime);
        ecg.put("collectStartTime", startTime);
        ecg.put("data", samples);
        ecgs.add(ecg);
    }

    public static void support(String function) { functions.add(function); }

    public static void setDiagnosis(int heart, int qrsType, boolean atrialFibrillation) {
        AITools.AIDataBean d = new AITools.AIDataBean();
        d.heart = heart;
        d.qrstype = qrsType;
        d.is_atrial_fibrillation = atrialFibrillation;
        diagnosis = d;
    }

    public static void sendRealData(int type, Map<String, Object> data) {
        BleRealDataResponse r = real;
        if (connected && r != null) r.onRealDataResponse(type, new HashMap<>(data));
    }

    public static void sendToApp(int dataType, Integer data, byte[] datas) {
        BleDeviceToAppDataResponse l = toApp;
        if (!connected || l == null) return;
        HashMap<String, Object> map = new HashMap<>();
        map.put("dataType", dataType);
        map.put("data", data);
        map.put("datas", datas);
        l.onDataResponse(0, map);
    }

    public static void dropConnection() {
        if (!connected) return;
        connected = false;
        for (BleConnectResponse l : stateListeners) l.onConnectResponse(3);
    }

    public static void reset() {
        watch = null;
        connected = false;
        scan = null;
        battery = null;
        real = null;
        toApp = null;
        diagnosis = null;
        stateListeners.clear();
        written.clear();
        alarms.clear();
        history.clear();
        ecgs.clear();
        functions.clear();
    }

    static List<HashMap<String, Object>> copy(List<HashMap<String, Object>> list) {
        ArrayList<HashMap<String, Object>> out = new ArrayList<>();
        if (list != null) for (HashMap<String, Object> m : list) out.add(new HashMap<>(m));
        return out;
    }
}
