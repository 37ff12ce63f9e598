/*
 * Sends the device a fixed-screen flag, an advertised name and two appearance bytes. These go in
 * one 73-byte big-endian message: 1 + 2 + 2 + 2 + 64 + 1 + 1. decode returns the reply's status
 * byte at page offset 11.
 */
package app.device.command;

import app.protocol.frame.LongFrame;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class SetDeviceNameCommand extends LongFrame {
    public final boolean isFixedScreen;
    public final String advertiseName;
    public final int deviceCategoryId;
    public final int categoryVariantId;

    public SetDeviceNameCommand(short opcode, boolean clockFaceClosed, String modelName, int appearanceCategory, int appearanceSubcategory) {
        super(opcode);
        isFixedScreen = clockFaceClosed;
        advertiseName = modelName;
        deviceCategoryId = appearanceCategory;
        categoryVariantId = appearanceSubcategory;
    }

    @Override
    public byte[] encode() {
        ByteBuffer length = ByteBuffer.allocate(1 + 2 + 2 + 2 + MODEL_NAME_MAX_LEN + 1 + 1);
        length.put(isFixedScreen ? (byte) 0x01 : (byte) 0);
        // Two zero shorts follow the flag before the name's length field.
        length.putShort((short) 0);
        length.putShort((short) 0);
        // the name is sent in a fixed-size, zero-padded field
        byte[] modelNameBytes = advertiseName.getBytes(StandardCharsets.UTF_8);
        byte[] modelNameBuf = new byte[MODEL_NAME_MAX_LEN];
        // Names longer than 64 UTF-8 bytes are cut to 64; shorter ones leave the rest of the field
        // zero.
        System.arraycopy(modelNameBytes, 0, modelNameBuf, 0, Math.min(modelNameBytes.length, MODEL_NAME_MAX_LEN));
        // The length field always holds 64, the padded field size, not the name's own byte count.
        length.putShort((short) MODEL_NAME_MAX_LEN);
        length.put(modelNameBuf);
        // Only the low eight bits of each id are sent, e.g. 300 goes out as 44.
        length.put((byte) deviceCategoryId);
        length.put((byte) categoryVariantId);
        return length.array();
    }

    @Override
    public Object decode(byte[] page) {
        return (int) page[11];
    }

    @Override
    public int getStep() {
        return 2;
    }

    private static final int MODEL_NAME_MAX_LEN = 64;
}
