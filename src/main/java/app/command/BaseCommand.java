/*
 * Template for commands that send a request built by a FrameCodec and react to packets coming
 * back. execute checks the connection, takes bytes from the subclass's buildRequest, sends them
 * with up to three tries and returns a status derived from the codec. Sent and received packets
 * are matched against the same codec, and a matching reply that parses fully goes to the
 * subclass's deliver.
 */
package app.command;

import com.talbeto.sdk.Command;
import com.talbeto.sdk.TGAPI;
import app.protocol.frame.FrameCodec;

/**
 * 基类的 {@link Command} 实现，负责发送和解析数据包。
 *
 * @param <T> 响应数据的类型
 */
public abstract class BaseCommand<T> implements Command {

    /**
     * Shared by building, matching and parsing; its done and checkpoint flags and its result
     * decide what execute and onRecvPacket return.
     */
    public FrameCodec<T> request;
    public final TGAPI api;

    public BaseCommand(TGAPI api, FrameCodec<T> request) {
        this.api = api;
        this.request = request;
    }

    /**
     * Returns 16 when disconnected, 8 when buildRequest gives null, and 1 when all three sends
     * fail with 50 ms between tries. Otherwise it returns bits: 2 for a checkpoint and 4 while the
     * request is not done. For example, an unfinished checkpoint gives 6 and a finished plain
     * request gives 0.
     */
    @Override
    public int execute(int timeout) {
        // 如果连接断开，直接返回状态码
        if (!api.getConnection().isConnected()) return 16;

        // 构建请求数据
        byte[] data = buildRequest();
        if (data == null) return 8;
        // 尝试发送数据
        boolean status = false;
        for (int i = 0; i < 3; i++) {
            status = api.getConnection().send(data, timeout);
            if (status) break;
            // An interrupt is printed and swallowed, and the loop keeps retrying.
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (!status) return 1;

        int result = 0;
        if (request.isCheckpoint()) result |= 2;
        if (!request.isDone()) result |= 4;

        return result;
    }

    /* Template method */
    public abstract byte[] buildRequest();

    @Override
    public void onStart() {
    }

    @Override
    public int getProtocolType() {
        return request.getStep();
    }

    @Override
    public int getChannel() {
        return request.version;
    }

    /**
     * Returns 0 or 1 for a matching packet depending on send success, and 2 for a packet that does
     * not belong to this request.
     */
    @Override
    public int onSendPacket(byte[] packet, boolean success) {
        // 检查发送的数据包是否符合请求
        if (request.matches(packet)) {
            return success ? 0 : 1;
        }

        return 2;
    }

    /**
     * Returns 0 for a foreign packet, 2 when parse does not return 1, and 1 after the parsed
     * result is delivered.
     */
    @Override
    public int onRecvPacket(byte[] packet) {
        if (!request.matches(packet)) {
            return 0;
        }
        if (request.parse(packet) != 1) {
            return 2;
        }
        deliver(request.getResult());
        return 1;
    }

    /* Template method */
    public abstract void deliver(T result);

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable cause) {
        cause.getClass().getSimpleName();
    }
}
