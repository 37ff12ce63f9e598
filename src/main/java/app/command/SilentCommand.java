/*
 * Handles only incoming frames: the base onRecvPacket matches and parses them, and deliver posts
 * each result to the callback on the main thread. The sending side (execute, onStart, onSendPacket
 * and onCompleted) throws IllegalStateException, so the command works only as a receiver.
 */
package app.command;

import com.talbeto.sdk.Callback;
import com.talbeto.sdk.MainHandler;
import com.talbeto.sdk.TGAPI;
import app.protocol.frame.FrameCodec;

/**
 * 不可主动执行、只处理接收到的数据包的命令。
 *
 * @param <T> 响应数据的类型
 */
public class SilentCommand<T> extends BaseCommand<T> {
    public Callback<T> callback;

    public SilentCommand(TGAPI api, FrameCodec<T> request) {
        super(api, request);
    }

    @Override
    public byte[] buildRequest() {
        // 返回空字节数组
        return new byte[0];
    }

    /**
     * Runs once per matched and parsed packet, so the callback can fire many times.
     */
    @Override
    public void deliver(T response) {
        // 提交结果到主线程(如果需要)
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null) cb.onSuccess(response);
        });
    }

    @Override
    public int execute(int timeout) {
        // 不调用父方法,抛出异常
        throw new IllegalStateException("do not call the method");
    }

    @Override
    public void onStart() {
        // 不调用父方法,抛出异常
        throw new IllegalStateException("do not call the method");
    }

    @Override
    public int onSendPacket(byte[] packet, boolean success) {
        // 不调用父方法,抛出异常
        throw new IllegalStateException("do not call the method");
    }

    /**
     * Errors still reach the callback, posted to the main thread.
     */
    @Override
    public void onError(Throwable cause) {
        super.onError(cause);
        // 提交结果到主线程(响应结果或错误时)
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null) cb.onFailure(cause);
        });
    }

    @Override
    public void onCompleted() {
        // 不调用父方法,抛出异常
        throw new IllegalStateException("do not call the method");
    }
}
