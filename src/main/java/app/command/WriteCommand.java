/*
 * Sends its request in chunks of up to 240 bytes. Each parsed response is posted to the callback
 * on the main thread as soon as onRecvPacket delivers it, and errors are posted to the same
 * callback.
 */
package app.command;

import com.talbeto.sdk.Callback;
import com.talbeto.sdk.MainHandler;
import com.talbeto.sdk.TGAPI;
import app.protocol.frame.FrameCodec;

/**
 * 解析出响应后立即回调结果的命令
 *
 * @param <T> 响应数据的类型
 */
public class WriteCommand<T> extends BaseCommand<T> {
    public Callback<T> callback;

    public WriteCommand(TGAPI api, FrameCodec<T> request) {
        super(api, request);
    }

    @Override
    public byte[] buildRequest() {
        return request.nextChunk(240);
    }

    @Override
    public void deliver(T result) {
        // Complete.
        // 提交结果到主线程(响应结果或错误时)
        MainHandler.get().post(() -> {
            // The callback is read when the post runs, so one assigned after parsing still
            // receives the result.
            Callback<T> cb = callback;
            if (cb != null)
                cb.onSuccess(result);
        });
    }

    @Override
    public void onError(Throwable cause) {
        super.onError(cause);
        // 提交结果到主线程(响应结果或错误时)
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null)
                cb.onFailure(cause);
        });
    }
}
