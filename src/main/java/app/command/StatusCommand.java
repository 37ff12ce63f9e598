/*
 * Sends its request in 20-byte chunks and posts each parsed response to the callback on the main
 * thread as soon as it arrives; errors are posted to the same callback.
 */
package app.command;

import com.talbeto.sdk.Callback;
import com.talbeto.sdk.MainHandler;
import com.talbeto.sdk.TGAPI;
import app.protocol.frame.FrameCodec;

/**
 * 以 20 字节分包发送、解析出响应后立即回调结果的命令
 *
 * @param <T> 响应数据的类型
 */
public class StatusCommand<T> extends BaseCommand<T> {
    public Callback<T> callback;

    public StatusCommand(TGAPI api, FrameCodec<T> request) {
        super(api, request);
    }

    @Override
    public byte[] buildRequest() {
        // 20 bytes is the payload that fits the default 23-byte ATT MTU.
        return request.nextChunk(20);
    }

    @Override
    public void deliver(T result) {
        // 在主线程中回调结果
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null) {
                cb.onSuccess(result);
            }
        });
    }

    @Override
    public void onError(Throwable cause) {
        super.onError(cause);
        // 出现错误时回调错误信息
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null) cb.onFailure(cause);
        });
    }
}
