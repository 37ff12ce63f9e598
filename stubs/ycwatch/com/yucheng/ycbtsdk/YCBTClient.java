/*
 * Stand-in for the YC BT SDK's YCBTClient (com.yucheng.ycbtsdk, A-series watches), written from the app's
 * calls. It drives the one watch of YCWatch: a scan finds it while it is in range and not linked, connectBle
 * links to it, every setting command is kept on it (YCWatch.written) and reads answer from what it holds.
 * While no watch is linked, commands reach nothing and answer code 1 with no data. Answers come at once, on
 * the caller's thread.
 */
package com.yucheng.ycbtsdk;

import android.content.Context;

import com.yucheng.ycbtsdk.response.BleConnectResponse;
import com.yucheng.ycbtsdk.response.BleDataResponse;
import com.yucheng.ycbtsdk.response.BleDeviceToAppDataResponse;
import com.yucheng.ycbtsdk.response.BleRealDataResponse;
import com.yucheng.ycbtsdk.response.BleScanResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import static com.yucheng.ycbtsdk.YCWatch.*;

public class YCBTClient {
    // history type cleared by deleteHealthHistoryData(0x0540 + i)
    private static final int[] DELETES = {0x0502, 0x0504, 0x0506, 0x0508, 0x0509};

    /**
     * The context and log flag are ignored and nothing is set up here. The SDK's initClient
     * initializes its Bluetooth client with the given context and log setting.
     */
    public static void initClient(Context context, boolean log) {}

    public static void registerBleStateChange(BleConnectResponse r) {
        if (!stateListeners.contains(r)) stateListeners.add(r);
    }

    public static void unRegisterBleStateChange(BleConnectResponse r) { stateListeners.remove(r); }

    public static void startScanBle(BleScanResponse r, int seconds) {
        scan = r;
        scanEnd = System.currentTimeMillis() + seconds * 1000L;
        if (watch != null && !connected) r.onScanResponse(0, watch);
    }

    public static void stopScanBle() { scan = null; }

    public static void connectBle(String mac, BleConnectResponse r) {
        if (watch == null || !watch.getDeviceMac().equalsIgnoreCase(mac)) {
            r.onConnectResponse(2);
            return;
        }
        connected = true;
        r.onConnectResponse(0);
        for (BleConnectResponse l : stateListeners) l.onConnectResponse(10);
    }

    public static int connectState() { return connected ? 10 : 3; }

    public static void disconnectBle() { dropConnection(); }

    public static boolean isSupportFunction(String function) { return functions.contains(function); }

    private static void answer(BleDataResponse r, HashMap<String, Object> map) {
        if (r != null) r.onDataResponse(connected ? 0 : 1, connected ? 1f : 0f, connected ? map : null);
    }

    private static HashMap<String, Object> map(String key, Object value) {
        HashMap<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    private static void write(String command, BleDataResponse r, Object... args) {
        if (connected) written.put(command, Arrays.asList(args));
        answer(r, new HashMap<>());
    }

    // ---- reads
    public static void getDeviceInfo(BleDataResponse r) {
        if (battery != null) answer(r, map("data", map("deviceBatteryValue", battery)));
    }

    public static void healthHistoryData(int type, BleDataResponse r) {
        answer(r, map("dataList", copy(history.get(type))));
    }

    public static void deleteHealthHistoryData(int type, BleDataResponse r) {
        if (connected && type >= 0x0540 && type < 0x0540 + DELETES.length) history.remove(DELETES[type - 0x0540]);
        answer(r, new HashMap<>());
    }

    public static void collectEcgList(BleDataResponse r) {
        ArrayList<HashMap<String, Object>> entries = new ArrayList<>();
        for (HashMap<String, Object> e : ecgs) {
            HashMap<String, Object> m = new HashMap<>(e);
            m.remove("data");
            entries.add(m);
        }
        answer(r, map("entries", entries));
    }

    public static void collectEcgDataWithTimestamp(long sendTime, BleDataResponse r) {
        for (HashMap<String, Object> e : ecgs) {
            if (e.get("collectSendTime").equals(sendTime)) {
                answer(r, map("data", e.get("data")));
                return;
            }
        }
        answer(r, new HashMap<>());
    }

    public static void deleteHistoryListData(int type, long sendTime, BleDataResponse r) {
        if (connected) for (HashMap<String, Object> e : ecgs) {
            if ((Long) e.get("collectSendTime") <= sendTime) ecgs.remove(e);
        }
        answer(r, new HashMap<>());
    }

    /**
     * PPG is never recorded in this stub. This list is always empty, and
     * collectPpgDataWithTimestamp answers with no data for any timestamp, whereas the SDK lists
     * and returns the PPG records the watch holds.
     */
    public static void collectPpgList(BleDataResponse r) { answer(r, map("entries", new ArrayList<>())); }

    public static void collectPpgDataWithTimestamp(long timestamp, BleDataResponse r) { answer(r, new HashMap<>()); }

    public static void getSensorSamplingInfo(int type, BleDataResponse r) {
        answer(r, map("data", written.get("appSensorSwitchControl:" + type)));
    }

    public static void getElectrodeLocationInfo(BleDataResponse r) {
        answer(r, map("ecgLocation", functions.contains("ecgLocation") ? 1 : 0));
    }

    public static void getThemeInfo(BleDataResponse r) { answer(r, map("data", written.get("settingMainTheme"))); }

    public static void settingGetAllAlarm(BleDataResponse r) { answer(r, map("data", copy(alarms))); }

    // ---- alarms
    private static HashMap<String, Object> alarm(int type, int hour, int min, int repeat, int delay) {
        HashMap<String, Object> a = map("alarmType", type);
        a.put("alarmHour", hour);
        a.put("alarmMin", min);
        a.put("alarmRepeat", repeat);
        a.put("alarmDelayTime", delay);
        return a;
    }

    private static HashMap<String, Object> findAlarm(int hour, int min) {
        for (HashMap<String, Object> a : alarms) {
            if (a.get("alarmHour").equals(hour) && a.get("alarmMin").equals(min)) return a;
        }
        return null;
    }

    public static void settingAddAlarm(int type, int hour, int min, int repeat, int delay, BleDataResponse r) {
        if (connected) alarms.add(alarm(type, hour, min, repeat, delay));
        answer(r, new HashMap<>());
    }

    public static void settingDeleteAlarm(int hour, int min, BleDataResponse r) {
        if (connected) alarms.remove(findAlarm(hour, min));
        answer(r, new HashMap<>());
    }

    public static void settingModfiyAlarm(int hour, int min, int type, int newHour, int newMin, int repeat, int delay,
                                          BleDataResponse r) {
        HashMap<String, Object> old = connected ? findAlarm(hour, min) : null;
        if (old != null) alarms.set(alarms.indexOf(old), alarm(type, newHour, newMin, repeat, delay));
        answer(r, new HashMap<>());
    }

    // ---- settings kept on the watch
    public static void settingUserInfo(int height, int weight, int sex, int age, BleDataResponse r) {
        write("settingUserInfo", r, height, weight, sex, age);
    }

    public static void appFindDevice(int mode, int count, int interval, BleDataResponse r) {
        write("appFindDevice", r, mode, count, interval);
    }

    public static void settingDataCollect(int on, int type, int length, int interval, BleDataResponse r) {
        write("settingDataCollect", r, on, type, length, interval);
    }

    public static void appSensorSwitchControl(int type, int on, BleDataResponse r) {
        write("appSensorSwitchControl:" + type, r, type, on);
    }

    public static void settingHeartAlarm(int on, int high, int low, BleDataResponse r) {
        write("settingHeartAlarm", r, on, high, low);
    }

    public static void settingGoal(int type, int target, int sleepHour, int sleepMin, BleDataResponse r) {
        write("settingGoal", r, type, target, sleepHour, sleepMin);
    }

    public static void settingUnit(int distance, int weight, int temperature, int timeFormat, BleDataResponse r) {
        write("settingUnit", r, distance, weight, temperature, timeFormat);
    }

    public static void settingLongsite(int s1h, int s1m, int e1h, int e1m, int s2h, int s2m, int e2h, int e2m,
                                       int interval, int repeat, BleDataResponse r) {
        write("settingLongsite", r, s1h, s1m, e1h, e1m, s2h, s2m, e2h, e2m, interval, repeat);
    }

    public static void settingAntiLose(int type, BleDataResponse r) { write("settingAntiLose", r, type); }

    public static void settingHandWear(int hand, BleDataResponse r) { write("settingHandWear", r, hand); }

    public static void settingFindPhone(int on, BleDataResponse r) { write("settingFindPhone", r, on); }

    public static void settingRestoreFactory(BleDataResponse r) {
        if (connected) {
            written.clear();
            alarms.clear();
            history.clear();
            ecgs.clear();
        }
        answer(r, new HashMap<>());
    }

    public static void settingNotDisturb(int on, int sh, int sm, int eh, int em, BleDataResponse r) {
        write("settingNotDisturb", r, on, sh, sm, eh, em);
    }

    public static void settingLanguage(int language, BleDataResponse r) { write("settingLanguage", r, language); }

    public static void settingDisplayBrightness(int level, BleDataResponse r) { write("settingDisplayBrightness", r, level); }

    public static void settingSkin(int color, BleDataResponse r) { write("settingSkin", r, color); }

    public static void settingBloodRange(int level, BleDataResponse r) { write("settingBloodRange", r, level); }

    public static void settingMainTheme(int theme, BleDataResponse r) { write("settingMainTheme", r, theme); }

    public static void settingSleepRemind(int hour, int min, int repeat, BleDataResponse r) {
        write("settingSleepRemind", r, hour, min, repeat);
    }

    public static void settingTemperatureAlarm(boolean on, int temp, BleDataResponse r) {
        write("settingTemperatureAlarm", r, on, temp);
    }

    public static void appSengMessageToDevice(int type, String title, String content, BleDataResponse r) {
        write("appSengMessageToDevice", r, type, title, content);
    }

    public static void settingRaiseScreen(int on, BleDataResponse r) { write("settingRaiseScreen", r, on); }

    public static void settingAccidentMode(boolean on, BleDataResponse r) { write("settingAccidentMode", r, on); }

    public static void settingScheduleSwitch(boolean on, BleDataResponse r) { write("settingScheduleSwitch", r, on); }

    public static void settingScreenTime(int level, BleDataResponse r) { write("settingScreenTime", r, level); }

    public static void settingWorkingMode(int mode, BleDataResponse r) { write("settingWorkingMode", r, mode); }

    public static void settingHeartMonitor(int mode, int interval, BleDataResponse r) {
        write("settingHeartMonitor", r, mode, interval);
    }

    public static void settingTemperatureMonitor(boolean on, int interval, BleDataResponse r) {
        write("settingTemperatureMonitor", r, on, interval);
    }

    public static void settingBloodOxygenModeMonitor(boolean on, int interval, BleDataResponse r) {
        write("settingBloodOxygenModeMonitor", r, on, interval);
    }

    public static void appTodayWeather(String low, String high, String cur, int type, BleDataResponse r) {
        write("appTodayWeather", r, low, high, cur, type);
    }

    public static void appTomorrowWeather(String low, String high, String cur, int type, BleDataResponse r) {
        write("appTomorrowWeather", r, low, high, cur, type);
    }

    public static void settingScheduleModification(int type, int scheduleIndex, int scheduleEnable, int eventIndex,
                                                   int eventEnable, String time, int eventType, String content,
                                                   BleDataResponse r) {
        write("settingScheduleModification", r, type, scheduleIndex, scheduleEnable, eventIndex, eventEnable, time,
                eventType, content);
    }

    public static void settingConfigInDifWorkingModes(int mode, int type, int length, int interval, BleDataResponse r) {
        write("settingConfigInDifWorkingModes:" + mode + "/" + type, r, mode, type, length, interval);
    }

    public static void appControlTakePhoto(int on, BleDataResponse r) { write("appControlTakePhoto", r, on); }

    // ---- real-time data and the watch's own events
    public static void appEcgTestStart(BleDataResponse r, BleRealDataResponse data) {
        if (connected) real = data;
        write("appEcgTestStart", r);
    }

    public static void appEcgTestEnd(BleDataResponse r) {
        real = null;
        write("appEcgTestEnd", r);
    }

    public static void appRunModeStart(int mode, BleDataResponse r, BleRealDataResponse data) {
        if (connected) real = data;
        write("appRunModeStart", r, mode);
    }

    public static void appRunModeEnd(int mode, BleDataResponse r) {
        real = null;
        write("appRunModeEnd", r, mode);
    }

    public static void deviceToApp(BleDeviceToAppDataResponse listener) { toApp = listener; }
}
