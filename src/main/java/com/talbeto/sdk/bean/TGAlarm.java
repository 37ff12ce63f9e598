package com.talbeto.sdk.bean;

/**
 * One alarm slot of the watch.
 */
public class TGAlarm {
    private int id, type, hour, minute, repeat, snooze;
    private boolean show;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public boolean isShow() { return show; }
    public void setShow(boolean show) { this.show = show; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getHour() { return hour; }
    public void setHour(int hour) { this.hour = hour; }
    public int getMinute() { return minute; }
    public void setMinute(int minute) { this.minute = minute; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
    public void setSnooze(int snooze) { this.snooze = snooze; }

    /**
     * The 13-byte entry app.device.command.GetAlarmsCommand reads: id, 0x55 when shown, type, hour,
     * minute, repeat, snooze, then six unused bytes.
     */
    public byte[] toBytes() {
        return new byte[]{(byte) id, (byte) (show ? 0x55 : 0), (byte) type, (byte) hour, (byte) minute,
                (byte) repeat, (byte) snooze, 0, 0, 0, 0, 0, 0};
    }
}
