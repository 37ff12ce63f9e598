/*
 * Sends its request in chunks of up to 240 bytes and ignores per-packet results. The codec's final
 * result goes to the callback only when the command completes, posted to the main thread, and
 * errors are posted to the same callback.
 */
package app.command;

import com.talbeto.sdk.Callback;
import com.talbeto.sdk.MainHandler;
import com.talbeto.sdk.TGAPI;
import app.protocol.frame.FrameCodec;

/**
 * 在命令完成后才回调结果的命令
 *
 * @param <T> 响应数据的类型
 */
public class ReadCommand<T> extends BaseCommand<T> {
    public Callback<T> callback;

    public ReadCommand(TGAPI api, FrameCodec<T> request) {
        super(api, request);
    }

    @Override
    public byte[] buildRequest() {
        return request.nextChunk(240);
    }

    @Override
    public void deliver(T result) {
    }

    @Override
    public void onCompleted() {
        // The callback reads the result at run time; a null result at completion produces no
        // callback at all.
        MainHandler.get().post(() -> {
            if (callback != null && request.getResult() != null)
                callback.onSuccess(request.getResult());
        });
    }

    @Override
    public void onError(Throwable cause) {
        super.onError(cause);
        // 提交结果到主线程(响应结果或错误时)
        MainHandler.get().post(() -> {
            Callback<T> cb = callback;
            if (cb != null) cb.onFailure(cause);
        });
    }
}
