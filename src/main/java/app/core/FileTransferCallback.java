/*
 * Drives a FileTransfer step by step: each success posts a fileContent call for the transfer's
 * file onto transfer.handler, and a failure is passed to the transfer's listener only if one is
 * set.
 */
package app.core;

import com.talbeto.sdk.Callback;
import com.talbeto.sdk.FileTransfer;

public class FileTransferCallback implements Callback {
    public final FileTransfer transfer;

    public FileTransferCallback(FileTransfer transfer) {
        this.transfer = transfer;
    }

    private void sendContent() {
        transfer.api.getCommandManager().fileContent(transfer.file, transfer);
    }

    public void post() {
        transfer.handler.post(this::sendContent);
    }

    @Override
    public void onFailure(Throwable t) {
        if (null != transfer.listener) {
            transfer.listener.onError(t);
        }
    }

    @Override
    public void onSuccess(Object result) {
        // 上一步成功后继续发送文件内容
        post();
    }
}
