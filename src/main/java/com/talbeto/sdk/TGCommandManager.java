/*
 * Turns each public call into one request frame, wraps it in a status, read or write command
 * according to how the answer arrives, and hands it to the API's dispatcher; the caller's callback
 * rides on the command. Setting payloads are built by fill, which writes each argument as a 16-bit
 * value, and hist, which marks a health type as a history read. The constructor plants three
 * silent commands in the dispatcher's list, and their callbacks fan each unasked event out to
 * listener lists the app fills through the add methods.
 */
package com.talbeto.sdk;

import app.command.ReadCommand;
import app.command.SilentCommand;
import app.command.StatusCommand;
import app.command.WriteCommand;
import app.device.command.BatteryInfoParser;
import app.device.command.BindResultParser;
import app.device.command.ByteResultParser;
import app.device.command.DataUpdatedParser;
import app.device.command.EmptyReplyCommand;
import app.device.command.EventAckRequest;
import app.device.command.GetAlarmsCommand;
import app.device.command.GetSpo2SyncCommand;
import app.device.command.GetSportRecordCommand;
import app.device.command.GetSwimSyncCommand;
import app.device.command.HealthDataParser;
import app.device.command.HeartRateParser;
import app.device.command.PassthroughRequest;
import app.device.command.ResultCodeCommand;
import app.device.command.SendByteCommand;
import app.device.command.SetAlarmsCommand;
import app.device.command.SetNotificationCommand;
import app.device.command.SingleByteFlagParser;
import app.device.command.SleepDataParser;
import app.device.command.StepDataParser;
import app.device.command.UnsignedByteParser;
import app.device.command.UnsignedByteValueParser;
import app.protocol.frame.CommandFrame;
import app.protocol.frame.DataFrame.PayloadFrame;
import app.protocol.frame.FrameCodec;

import com.talbeto.sdk.bean.TGAlarm;
import com.talbeto.sdk.bean.TGBatteryInfo;
import com.talbeto.sdk.bean.TGBindResult;
import com.talbeto.sdk.bean.TGDataUpdated;
import com.talbeto.sdk.bean.TGFileResult;
import com.talbeto.sdk.bean.TGHealthData;
import com.talbeto.sdk.bean.TGHeartRateData;
import com.talbeto.sdk.bean.TGHeartRateMonitoringModeConfig;
import com.talbeto.sdk.bean.TGHeartRateRangeConfig;
import com.talbeto.sdk.bean.TGNotDisturbConfig;
import com.talbeto.sdk.bean.TGProfile;
import com.talbeto.sdk.bean.TGRaiseWristConfig;
import com.talbeto.sdk.bean.TGRemindDrinking;
import com.talbeto.sdk.bean.TGSedentaryConfig;
import com.talbeto.sdk.bean.TGSleepData;
import com.talbeto.sdk.bean.TGSportRecord;
import com.talbeto.sdk.bean.TGStepData;
import com.talbeto.sdk.bean.TGSyncSpo2;
import com.talbeto.sdk.bean.TGSyncSwim;
import com.talbeto.sdk.bean.TGWeather;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Builds one app.command command around an app.device.command frame per call and hands it to
 * {@link TGAPI#dispatcher}. Results come back on the main thread.
 *
 * <p>PayloadFrame requests go out as StatusCommand (answer on the reply), AckFrame and read-only
 * LongFrame requests as ReadCommand (answer when the exchange ends, only if there is a result),
 * LongFrame writes as WriteCommand. Frames from the watch that nobody asked for are heard by
 * SilentCommands registered once in the constructor.
 *
 * <p>Command numbers: HEALTH (0x08) is fixed by the health parsers' end marker 08 EE and FILE by
 * CommandFrame's header 0xD1; the frames carry no other numbers, so the rest below are this SDK's
 * own. Settings with no frame class of their own go out as a PassthroughRequest whose payload is
 * each field as a little-endian 16-bit value, in the order the bean declares them. A history read
 * sets {@link #HISTORY} in the type; its end-of-sync acknowledgement uses the same type.
 */
public class TGCommandManager {
    /** Channels: data syncs run on the dispatcher's second executor. */
    public static final int CH_COMMAND = 1, CH_DATA = 2;
    /**
     * Each group byte is followed by its command ids; ids restart per group and frames take a
     * (group, id) pair, so BIND and DEVICE can share the value 0x02.
     */
    public static final byte DEVICE = 0x02, BATTERY = 0x01, BIND = 0x02, UNBIND = 0x03, TIME = 0x04, TARGET = 0x05, PROFILE = 0x06;
    /**
     * FIND_PHONE (0x06) is also the id under which the watch's own EVENT frames ask the phone to
     * ring or stop.
     */
    public static final byte SETTING = 0x03, SEDENTARY = 0x01, RAISE_WRIST = 0x02, DRINKING = 0x03,
            NOT_DISTURB = 0x04, CAMERA = 0x05, FIND_PHONE = 0x06, HR_MODE = 0x07, HR_RANGE = 0x08,
            CITY = 0x09, WEATHER_ON = 0x0A, WEATHER = 0x0B, MUSIC_ON = 0x0C;
    public static final byte PHONE = 0x04, CALL_STATUS = 0x01, MUSIC = 0x02;
    public static final byte DIAL = 0x05, DIAL_SET = 0x01, DIAL_OPERATE = 0x02;
    /**
     * RECORD serves both the record read and its completion acknowledgement.
     */
    public static final byte SPORT = 0x06, RECORD = 0x01, RECORD_COUNT = 0x02;
    /** Frames the watch sends by itself: DATA_UPDATED, FIND_PHONE (0 ring, 1 stop), OPERATION. */
    public static final byte EVENT = 0x07, DATA_UPDATED = 0x01, OPERATION = 0x03;
    /**
     * HISTORY is OR'd into a HEALTH type by hist, so a history step read uses 0x02 | 0x80 = 0x82;
     * HEALTH_DAYS has no history form.
     */
    public static final byte HEALTH = 0x08, HEALTH_DAYS = 0x01, STEP = 0x02, SLEEP = 0x03, HEART_RATE = 0x04,
            SPO2 = 0x05, SWIM = 0x06, HISTORY = (byte) 0x80, END = (byte) 0xEE;
    /** CommandFrame types (header 0xD1). */
    public static final byte FILE_BEGIN = 0x01, FILE_PIN = 0x02, FILE_CONTENT = 0x03, FILE_END = 0x04;
    /** LongFrame command ids; SYNC serves SpO2 and swim, told apart by the frame's own payload. */
    public static final short ALARMS_GET = 1, ALARMS_SET = 2, MESSAGE = 3, CALL_REMIND = 4, SYNC = 5;

    /**
     * Supplies the dispatcher that every command goes to, and is handed to each command built
     * here.
     */
    private final TGAPI api;
    /**
     * Copy-on-write lists: the Heard callbacks iterate over a snapshot, so adding a listener
     * meanwhile neither throws nor joins the delivery in progress.
     */
    private final List<OnEventListener> eventListeners = new CopyOnWriteArrayList<>();
    private final List<OnDataUpdatedListener> dataUpdatedListeners = new CopyOnWriteArrayList<>();
    private final List<OnFindPhoneListener> findPhoneListeners = new CopyOnWriteArrayList<>();

    /**
     * Each instance registers three silent commands, so a second manager on the same dispatcher
     * adds three more of its own.
     */
    public TGCommandManager(TGAPI api) {
        this.api = api;
        // The parser's result arrives boxed as Integer and is unboxed for each listener.
        listen(new UnsignedByteValueParser(EVENT, OPERATION), new Heard() {
            void each(Object r) { for (OnEventListener l : eventListeners) l.onEvent((Integer) r); }
        });
        listen(new DataUpdatedParser(EVENT, DATA_UPDATED), new Heard() {
            void each(Object r) { for (OnDataUpdatedListener l : dataUpdatedListeners) l.onDataUpdated((TGDataUpdated) r); }
        });
        // The ring or stop request arrives as one unsigned byte.
        listen(new UnsignedByteParser(EVENT, FIND_PHONE), new Heard() {
            void each(Object r) { for (OnFindPhoneListener l : findPhoneListeners) l.onFindPhone((Integer) r); }
        });
    }

    public interface OnEventListener {
        void onEvent(int event);
    }

    public interface OnDataUpdatedListener {
        void onDataUpdated(TGDataUpdated data);
    }

    public interface OnFindPhoneListener {
        void onFindPhone(int state);
    }

    /**
     * Duplicates are kept, so a listener added twice hears each event twice.
     */
    public void addOnEventListener(OnEventListener l) {
        eventListeners.add(l);
    }

    public void addOnDataUpdatedListener(OnDataUpdatedListener l) {
        dataUpdatedListeners.add(l);
    }

    public void addOnFindPhoneListener(OnFindPhoneListener l) {
        findPhoneListeners.add(l);
    }

    public void getBatteryInfo(Callback<TGBatteryInfo> cb) {
        status(new BatteryInfoParser(DEVICE, BATTERY), cb);
    }

    /** Succeeds only when the watch answers result 0. */
    public void bind(Callback<Void> cb) {
        // Asks with flag byte 1 and adapts the TGBindResult answer to a no-value result.
        status(new BindResultParser(DEVICE, BIND, (byte) 1), new Callback<TGBindResult>() {
            @Override
            public void onSuccess(TGBindResult r) {
                // For example, result 2 fails with the message "bind refused: 2".
                if (r.getResult() == 0) cb.onSuccess(null);
                else cb.onFailure(new IllegalStateException("bind refused: " + r.getResult()));
            }

            @Override
            public void onFailure(Throwable e) {
                // Transport or parsing failures pass through unchanged.
                cb.onFailure(e);
            }
        });
    }

    public void unbind(boolean clearData, Callback<Void> cb) {
        // clearData goes out as 1 or 0; through done, any answer counts as success whatever its
        // result code, unlike bind.
        status(new BindResultParser(DEVICE, UNBIND, (byte) (clearData ? 1 : 0)), done(cb));
    }

    /** The phone's local time in DateParser's layout: year (LE), month, day, hour, minute, second. */
    public void syncTime(Callback<Void> cb) {
        Calendar c = Calendar.getInstance();
        PassthroughRequest f = new PassthroughRequest(DEVICE, TIME);
        // Seven bytes: a 16-bit year then five single bytes; Calendar's MONTH is zero-based, so
        // January is sent as 1.
        f.ensureBuffer(7).putShort((short) c.get(Calendar.YEAR)).put((byte) (c.get(Calendar.MONTH) + 1))
                .put((byte) c.get(Calendar.DAY_OF_MONTH)).put((byte) c.get(Calendar.HOUR_OF_DAY))
                .put((byte) c.get(Calendar.MINUTE)).put((byte) c.get(Calendar.SECOND));
        status(f, cb);
    }

    public void setTarget(int step, int sleepHour, int sleepMinute, int calorie, int distance, Callback<Void> cb) {
        // Ten bytes: step, sleep hour, sleep minute, calorie, distance; a value above 65535 keeps
        // only its low 16 bits, e.g. a 70000-step target goes out as 4464.
        status(fill(new PassthroughRequest(DEVICE, TARGET), step, sleepHour, sleepMinute, calorie, distance), cb);
    }

    /** The wearer's birthday (year, month, day; zeros when unknown), gender, height and weight. */
    public void setProfile(TGProfile p, Callback<Void> cb) {
        Calendar c = Calendar.getInstance();
        // Without a birthday c keeps the current time, but it is then not read: known swaps in
        // zeros for year, month and day.
        if (p.getBirthday() != null) c.setTime(p.getBirthday());
        boolean known = p.getBirthday() != null;
        // Twelve bytes, six 16-bit values, with the month sent 1-based as in syncTime.
        status(fill(new PassthroughRequest(DEVICE, PROFILE), known ? c.get(Calendar.YEAR) : 0,
                known ? c.get(Calendar.MONTH) + 1 : 0, known ? c.get(Calendar.DAY_OF_MONTH) : 0, p.getGender(),
                p.getHeight(), p.getWeight()), cb);
    }

    public void syncAlarms(Callback<List<TGAlarm>> cb) {
        // The alarm list comes back when the long-frame exchange ends.
        read(new GetAlarmsCommand(ALARMS_GET), cb);
    }

    public void setAlarms(List<TGAlarm> alarms, Callback<Void> cb) {
        // Sent as a long-frame write; done drops whatever the watch answers.
        write(new SetAlarmsCommand(ALARMS_SET, alarms), done(cb));
    }

    public void setSedentary(TGSedentaryConfig c, Callback<Void> cb) {
        // Eleven 16-bit values, 22 bytes: on/off, start and stop times, the noon-break flag and
        // its times, then the interval.
        status(fill(new PassthroughRequest(SETTING, SEDENTARY), c.getOnOff() ? 1 : 0, c.getStartHour(), c.getStartMinute(),
                c.getStopHour(), c.getStopMinute(), c.getNoontimeOnOff() ? 1 : 0, c.getNoontimeStartHour(),
                c.getNoontimeStartMinute(), c.getNoontimeStopHour(), c.getNoontimeStopMinute(), c.getInterval()), cb);
    }

    /** The config's on/off goes out as 1 or 0. */
    public void setRaiseWrist(TGRaiseWristConfig c, Callback<Void> cb) {
        status(fill(new PassthroughRequest(SETTING, RAISE_WRIST), c.getOnOff() ? 1 : 0), cb);
    }

    public void remindDrinking(TGRemindDrinking c, Callback<Void> cb) {
        // Same eleven-value, 22-byte layout as setSedentary.
        status(fill(new PassthroughRequest(SETTING, DRINKING), c.getOnOff() ? 1 : 0, c.getStartHour(),
                c.getStartMinute(), c.getStopHour(), c.getStopMinute(), c.getNoontimeOnOff() ? 1 : 0,
                c.getNoontimeStartHour(), c.getNoontimeStartMinute(), c.getNoontimeStopHour(),
                c.getNoontimeStopMinute(), c.getInterval()), cb);
    }

    /** As setRaiseWrist: the config's on/off goes out as 1 or 0. */
    public void setNotDisturbMode(TGNotDisturbConfig c, Callback<Void> cb) {
        status(fill(new PassthroughRequest(SETTING, NOT_DISTURB), c.getOnOff() ? 1 : 0), cb);
    }

    public void setCameraOnOff(boolean on, Callback<Void> cb) {
        // A one-byte payload, 1 or 0, so no fill is needed.
        status(new SendByteCommand(SETTING, CAMERA, (byte) (on ? 1 : 0)), cb);
    }

    public void setFindPhoneOnOff(boolean on, int timeout, Callback<Void> cb) {
        // Four bytes: the flag, then the timeout cut to 16 bits.
        status(fill(new PassthroughRequest(SETTING, FIND_PHONE), on ? 1 : 0, timeout), cb);
    }

    public void setHeartRateMonitoringMode(TGHeartRateMonitoringModeConfig c, Callback<Void> cb) {
        // Fourteen bytes; the interval sits between the start and stop times, and the first flag
        // comes from isHasRange.
        status(fill(new PassthroughRequest(SETTING, HR_MODE), c.isHasRange() ? 1 : 0, c.getStartHour(),
                c.getStartMinute(), c.getInterval(), c.getStopHour(), c.getStopMinute(), c.getMode()), cb);
    }

    public void setHeartRateRange(TGHeartRateRangeConfig c, Callback<Void> cb) {
        // Eight bytes: both enable flags, then the maximum before the minimum.
        status(fill(new PassthroughRequest(SETTING, HR_RANGE), c.getEnableMin() ? 1 : 0, c.getEnableMax() ? 1 : 0,
                c.getMaxHr(), c.getMinHr()), cb);
    }

    public void setCity(String city, Callback<Void> cb) {
        // The payload is the raw UTF-8 bytes with no length field, so its size follows the
        // encoding, not the character count: a two-character CJK name takes 6 bytes.
        byte[] name = city.getBytes(StandardCharsets.UTF_8);
        PassthroughRequest f = new PassthroughRequest(SETTING, CITY);
        f.ensureBuffer(name.length).put(name);
        status(f, cb);
    }

    public void setWeatherOnOff(boolean on, Callback<Void> cb) {
        status(new SendByteCommand(SETTING, WEATHER_ON, (byte) (on ? 1 : 0)), cb);
    }

    public void setWeather(TGWeather w, Callback<Void> cb) {
        TGWeather.FutureWeather f1 = w.getFuture1(), f2 = w.getFuture2(), f3 = w.getFuture3();
        // Sixteen values, 32 bytes: seven for today, then type, high and low for each of three
        // future days, all three of which must be present; a negative temperature keeps its sign,
        // e.g. -5 goes out as 0xFFFB.
        status(fill(new PassthroughRequest(SETTING, WEATHER), w.getCurrentTemp(), w.getHumidity(), w.getMaxTemp(),
                w.getMinTemp(), w.getPm(), w.getType(), w.getUv(), f1.getType(), f1.getMaxTemp(), f1.getMinTemp(),
                f2.getType(), f2.getMaxTemp(), f2.getMinTemp(), f3.getType(), f3.getMaxTemp(), f3.getMinTemp()), cb);
    }

    public void setMusicOnOff(boolean on, Callback<Void> cb) {
        status(new SendByteCommand(SETTING, MUSIC_ON, (byte) (on ? 1 : 0)), cb);
    }

    /** Payload: playing flag, max volume, current volume, then the UTF-8 title. */
    public void syncMusic(String name, boolean playing, int maxVolume, int volume, Callback<Integer> cb) {
        byte[] title = name.getBytes(StandardCharsets.UTF_8);
        ResultCodeCommand f = new ResultCodeCommand(PHONE, MUSIC, CH_COMMAND);
        // Volumes are cast to one byte each, so 300 would be sent as 44; the answer comes back
        // through ResultCodeCommand as an Integer.
        f.ensureBuffer(3 + title.length).put((byte) (playing ? 1 : 0)).put((byte) maxVolume).put((byte) volume).put(title);
        status(f, cb);
    }

    public void syncMessage(String title, String phone, String content, int type, Callback<Integer> cb) {
        // Long-frame write; the callback gets the Integer result as the command delivers it.
        write(new SetNotificationCommand(MESSAGE, title, phone, content, type), cb);
    }

    public void remindCall(String name, String phone, Callback<Void> cb) {
        // Reuses the notification frame with no content and type 0; done drops the result.
        write(new SetNotificationCommand(CALL_REMIND, name, phone, null, 0), done(cb));
    }

    public void syncCallStatus(int callStatus, Callback<Void> cb) {
        // Only the low 8 bits of callStatus are sent.
        status(new SendByteCommand(PHONE, CALL_STATUS, (byte) callStatus), cb);
    }

    public void setCloudWatch(int id, Callback<Integer> cb) {
        // Two bytes; ids above 65535 wrap to their low 16 bits.
        status(fill(new ResultCodeCommand(DIAL, DIAL_SET, CH_COMMAND), id), cb);
    }

    public void setCloudWatchOperate(int id, int operate, Callback<Integer> cb) {
        // Four bytes: id, then operation.
        status(fill(new ResultCodeCommand(DIAL, DIAL_OPERATE, CH_COMMAND), id, operate), cb);
    }

    public void getRecordCount(Callback<Integer> cb) {
        // Shares CH_DATA with the record sync rather than running on the command channel.
        status(new ByteResultParser(SPORT, RECORD_COUNT, CH_DATA), cb);
    }

    public void syncOneRecord(Callback<TGSportRecord> cb) {
        read(new GetSportRecordCommand(SPORT, RECORD, CH_DATA), cb);
    }

    public void syncOneRecordCompleted(Callback<Void> cb) {
        // Follows syncOneRecord on the same RECORD id and expects an empty reply.
        status(new EmptyReplyCommand(SPORT, RECORD, CH_DATA), cb);
    }

    public void beginSyncSwim(boolean isHistory, Callback<TGSyncSwim> cb) {
        // isHistory is handed to the SYNC frame itself rather than set through hist.
        read(new GetSwimSyncCommand(SYNC, isHistory), cb);
    }

    public void endSyncSwim(boolean isHistory, Callback<Void> cb) {
        // Acknowledged on HEALTH with type SWIM, 0x06, or 0x86 for history.
        endSync(SWIM, isHistory, cb);
    }

    public void beginSyncHealth(Callback<TGHealthData> cb) {
        // Answered on the reply itself; there is no history variant.
        status(new HealthDataParser(HEALTH, HEALTH_DAYS, CH_DATA), cb);
    }

    public void beginSyncStep(boolean isHistory, Callback<TGStepData> cb) {
        // Type 0x02, or 0x82 with isHistory; endSyncStep must be given the same isHistory so its
        // acknowledgement type matches.
        read(new StepDataParser(HEALTH, hist(STEP, isHistory), CH_DATA), cb);
    }

    public void endSyncStep(boolean isHistory, Callback<Void> cb) {
        endSync(STEP, isHistory, cb);
    }

    public void beginSyncSleep(boolean isHistory, Callback<TGSleepData> cb) {
        // Type 0x03, or 0x83 for history.
        read(new SleepDataParser(HEALTH, hist(SLEEP, isHistory), CH_DATA), cb);
    }

    public void endSyncSleep(boolean isHistory, Callback<Void> cb) {
        endSync(SLEEP, isHistory, cb);
    }

    public void beginSyncHeartRate(boolean isHistory, Callback<TGHeartRateData> cb) {
        // Type 0x04, or 0x84 for history.
        read(new HeartRateParser(HEALTH, hist(HEART_RATE, isHistory), CH_DATA), cb);
    }

    public void endSyncHeartRate(boolean isHistory, Callback<Void> cb) {
        endSync(HEART_RATE, isHistory, cb);
    }

    public void beginSyncSpo2(boolean isHistory, Callback<TGSyncSpo2> cb) {
        // Shares the SYNC id with swim; isHistory goes to the frame, while endSyncSpo2
        // acknowledges with SPO2 on HEALTH.
        read(new GetSpo2SyncCommand(SYNC, isHistory), cb);
    }

    public void endSyncSpo2(boolean isHistory, Callback<Void> cb) {
        endSync(SPO2, isHistory, cb);
    }

    /** Payload: file type, size (LE int), name length, UTF-8 name. */
    public void fileBegin(String name, long size, int type, Callback<Void> cb) {
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        CommandFrame.ResponseFrame<Void> f = new CommandFrame.ResponseFrame<>(FILE_BEGIN);
        // Six fixed bytes (type, four-byte size, one-byte name length) plus the name, e.g. a
        // 5-byte name makes 11 bytes; size keeps only its low 32 bits and the name length only 8.
        f.ensureBuffer(6 + n.length).put((byte) type).putInt((int) size).put((byte) n.length).put(n);
        status(f, cb);
    }

    /** Tells the watch to acknowledge every {@code packets} content packets. */
    public void filePin(int packets, Callback<Integer> cb) {
        SingleByteFlagParser f = new SingleByteFlagParser(FILE_PIN);
        // packets is sent as one byte.
        f.ensureBuffer(1).put((byte) packets);
        status(f, cb);
    }

    public void fileContent(File file, ProgressCallback<TGFileResult> cb) {
        CommandFrame.FileTransferFrame f = new CommandFrame.FileTransferFrame(FILE_CONTENT, file);
        // The frame reaches the same callback through listener while the command also holds it, so
        // both report to one object.
        f.listener = () -> cb;
        read(f, cb);
    }

    /** Payload: checksum (LE int), then the MD5 hex text. */
    public void fileEnd(int checkSum, String md5, Callback<Integer> cb) {
        byte[] m = md5.getBytes(StandardCharsets.US_ASCII);
        SingleByteFlagParser f = new SingleByteFlagParser(FILE_END);
        // A 32-character MD5 text makes a 36-byte payload.
        f.ensureBuffer(4 + m.length).putInt(checkSum).put(m);
        status(f, cb);
    }

    private void endSync(byte type, boolean isHistory, Callback<Void> cb) {
        // Acknowledges with the same type the read used, history bit included.
        status(new EventAckRequest(HEALTH, hist(type, isHistory), CH_DATA), cb);
    }

    private static byte hist(byte type, boolean isHistory) {
        // e.g. SLEEP 0x03 becomes 0x83; the int result of the OR is cast back to a byte.
        return (byte) (isHistory ? type | HISTORY : type);
    }

    private static <F extends PayloadFrame<?>> F fill(F frame, int... values) {
        // Sized at two bytes per value, so a call with no values asks for an empty payload.
        ByteBuffer b = frame.ensureBuffer(values.length * 2);
        // Each int is narrowed to short, keeping its low 16 bits.
        for (int v : values) b.putShort((short) v);
        // Returns the frame's own type so a call can pass it straight to status.
        return frame;
    }

    /** For calls whose callers take no value: any reply counts as done. */
    private static Callback<Object> done(Callback<Void> cb) {
        // Replaces the result with null but passes failures through unchanged.
        return new Callback<Object>() {
            @Override
            public void onSuccess(Object result) {
                cb.onSuccess(null);
            }

            @Override
            public void onFailure(Throwable error) {
                cb.onFailure(error);
            }
        };
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void status(FrameCodec frame, Callback cb) {
        StatusCommand command = new StatusCommand(api, frame);
        // The callback is set before dispatch, since the command may start running as soon as the
        // dispatcher has it.
        command.callback = cb;
        api.dispatcher.dispatch(command);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void read(FrameCodec frame, Callback cb) {
        ReadCommand command = new ReadCommand(api, frame);
        command.callback = cb;
        api.dispatcher.dispatch(command);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void write(FrameCodec frame, Callback cb) {
        WriteCommand command = new WriteCommand(api, frame);
        command.callback = cb;
        api.dispatcher.dispatch(command);
    }

    /** A frame the watch sends unasked; every match goes to the listeners. */
    private abstract static class Heard implements Callback<Object> {
        /**
         * Called with each parsed frame that matches.
         */
        abstract void each(Object result);

        @Override
        public void onSuccess(Object result) {
            each(result);
        }

        /**
         * Failures are dropped; no listener hears them.
         */
        @Override
        public void onFailure(Throwable error) {
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void listen(FrameCodec frame, Heard heard) {
        SilentCommand command = new SilentCommand(api, frame);
        command.callback = heard;
        // Added straight to the dispatcher's command list instead of through dispatch, under the
        // dispatcher's own monitor so the list is not changed while other code holding that lock
        // uses it.
        synchronized (api.dispatcher) {
            api.dispatcher.commands.add(command);
        }
    }
}
