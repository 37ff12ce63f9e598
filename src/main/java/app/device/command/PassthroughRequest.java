/*
 * A request frame whose encodeChunk only delegates to the inherited PayloadFrame encoding, so its
 * bytes are whatever that base produces.
 */
package app.device.command;

import app.protocol.frame.DataFrame.PayloadFrame;

/**
 * 透传请求帧
 */
public final class PassthroughRequest extends PayloadFrame<Void> {

    public PassthroughRequest(byte commandType, byte command) {
        super(commandType, command);
    }

    @Override
    public byte[] encodeChunk(int chunkIndex, byte commandType, byte command) {
        return super.encodeChunk(chunkIndex, commandType, command);
    }
}
