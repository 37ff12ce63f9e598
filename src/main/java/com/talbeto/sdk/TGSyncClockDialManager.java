/*
 * Starts one watch-face upload per start call: it builds a FileTransfer for the file at the path,
 * wraps the stored listener so FileTransfer callbacks reach it, then begins the transfer. A
 * listener has to be set before start to be attached to that transfer.
 */
package com.talbeto.sdk;

import java.io.File;

/**
 * Sends one watch-face file to the watch through {@link FileTransfer}; the file type is the face id.
 */
public class TGSyncClockDialManager {
    private final TGAPI api;
    private TransferListener listener;

    public TGSyncClockDialManager(TGAPI api) {
        this.api = api;
    }

    public interface TransferListener {
        void onProgress(int progress);

        void onCompleted();

        void onError(Throwable error);
    }

    public void setCallback(TransferListener listener) {
        this.listener = listener;
    }

    public void start(int id, String path) {
        File file = new File(path);
        // The name passed on is File.getName of the path, e.g. "/sdcard/face.bin" gives
        // "face.bin"; the file is not opened or checked here.
        FileTransfer transfer = new FileTransfer(api, file, file.getName(), id);
        if (listener != null) {
            // Copied to a local so this transfer keeps the listener it started with, even if
            // setCallback later swaps or clears the field.
            TransferListener l = listener;
            transfer.listener = new FileTransfer.FileTransferListener() {
                @Override
                public void onError(Throwable error) {
                    l.onError(error);
                }

                @Override
                public void onProgress(int percent, int current, int total) {
                    // Only the percentage is forwarded; the current and total counts are dropped.
                    l.onProgress(percent);
                }

                @Override
                public void onCompleted() {
                    l.onCompleted();
                }
            };
        }
        transfer.begin();
    }
}
