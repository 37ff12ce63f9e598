/*
 * Formats bytes 2 to 7 as twelve uppercase hex digits with no separators; %02x prints a negative
 * byte as unsigned, so 0xAB becomes "AB".
 */
package app.device.command;

import java.util.Locale;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * MAC地址解析器
 */
public final class MacAddressParser extends PayloadFrame {
    public MacAddressParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        return String.format(Locale.getDefault(), "%02x%02x%02x%02x%02x%02x",
                raw[2], raw[3], raw[4], raw[5], raw[6], raw[7]).toUpperCase();
    }
}
