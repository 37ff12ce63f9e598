/*
 * Sends a three-byte request of commandType, command and the constant 2; chunkIndex is ignored, so
 * every chunk carries the same bytes.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 事件请求帧
 */
public final class EventRequest extends PayloadFrame<Void> {

    public EventRequest(byte commandType, byte command, int eachPacketMaxLength) {
        super(commandType, command, eachPacketMaxLength);
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return new byte[]{commandType, command, 2};
    }
}
