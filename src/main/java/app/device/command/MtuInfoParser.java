/*
 * Decodes four unsigned 16-bit little-endian values from bytes 3 to 10 into the txMtu, rxMtu,
 * phySpeed and dleLength fields of a TGMtuInfo.
 */
package app.device.command;

import com.talbeto.sdk.bean.TGMtuInfo;

import app.protocol.frame.DataFrame.PayloadFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * MTU 信息解析器
 */
public final class MtuInfoParser extends PayloadFrame {

    public MtuInfoParser(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public Object decode(byte[] raw) {
        ByteBuffer buffer = ByteBuffer.wrap(raw);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        ((Buffer) buffer).position(3);

        TGMtuInfo mtuInfo = new TGMtuInfo();
        mtuInfo.setTxMtu(buffer.getShort() & 0xFFFF); // 有符号转无符号
        mtuInfo.setRxMtu(buffer.getShort() & 0xFFFF);
        mtuInfo.setPhySpeed(buffer.getShort() & 0xFFFF);
        mtuInfo.setDleLength(buffer.getShort() & 0xFFFF);
        return mtuInfo;
    }
}
