package com.talbeto.sdk.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Byte and date helpers shared by the frames and parsers.
 */
public final class Utils {
    private static final AtomicInteger SN = new AtomicInteger();

    /** Hex bytes separated by spaces, for logs. */
    public static String formatBytes(byte[] data) {
        if (data == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    /** Lower-case hex without separators, e.g. an MD5 digest. */
    public static String bytesToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /** Local date from a 1-based month. */
    public static Date convertDate(int year, int month, int day) {
        return convertDate(year, month, day, 0, 0, 0);
    }

    public static Date convertDate(int year, int month, int day, int hour, int minute) {
        return convertDate(year, month, day, hour, minute, 0);
    }

    public static Date convertDate(int year, int month, int day, int hour, int minute, int second) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month - 1, day, hour, minute, second);
        return cal.getTime();
    }

    /** Packet serial number, 1..65534, so LongFrame never gets sequence 0 (its "not built" mark). */
    public static int genSn() {
        return SN.updateAndGet(n -> n % 65534 + 1);
    }

    /** CRC-16/CCITT-FALSE (poly 0x1021, init 0xFFFF) of the first len bytes. */
    public static short crc16(byte[] data, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return (short) crc;
    }

    /** Sum of the first len bytes, each unsigned. */
    public static int checkSum(byte[] data, int len) {
        int sum = 0;
        for (int i = 0; i < len; i++) sum += data[i] & 0xFF;
        return sum;
    }
}
