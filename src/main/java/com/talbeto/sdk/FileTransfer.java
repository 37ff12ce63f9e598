/*
 * Drives one file upload through the command manager in three steps: fileBegin, then filePin, then
 * fileEnd. When fileBegin succeeds, filePin is posted to the main thread with this object wrapped
 * as its progress callback. When filePin succeeds, the checksum and MD5 from its result are stored
 * and end() is posted. end() sends them with fileEnd. Progress, errors and completion from every
 * step are forwarded to the optional listener.
 */
package com.talbeto.sdk;

import app.core.FileTransferCallback;

import android.os.Handler;
import android.os.Looper;

import com.talbeto.sdk.bean.TGFileResult;

import java.io.File;

public class FileTransfer implements ProgressCallback<TGFileResult> {

    /**
     * Each step after the first is posted to this main-looper handler, so the next command starts
     * on the main thread after the current callback returns.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public final TGAPI api;
    public final File file;
    public final String fileName;
    public final int fileType;
    /**
     * These are filled only in onSuccess, and end() sends them, so end() is meant to run after the
     * pin step has succeeded.
     */
    public int checkSum;
    public String md5;
    /**
     * May be null, and each callback checks it before use. It can be set at any time before events
     * arrive.
     */
    public FileTransferListener listener;

    public FileTransfer(TGAPI api, File file, String fileName, int fileType) {
        this.api = api;
        this.file = file;
        this.fileName = fileName;
        this.fileType = fileType;
    }
    
    public interface FileTransferListener {
        void onError(Throwable error);
        void onProgress(int current, int total, int status);
        void onCompleted();
    }

    public void begin() {
        api.getCommandManager().fileBegin(fileName, file.length(), fileType, new Callback<Void>() {
            @Override
            public void onSuccess(Void data) {
                schedulePin();
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }

            private void startPin() {
                api.getCommandManager().filePin(100, new FileTransferCallback(FileTransfer.this));
            }

            // Posting, instead of calling startPin at once, moves filePin out of the fileBegin
            // success callback and onto the main thread.
            public void schedulePin() {
                handler.post(this::startPin);
            }
        });
    }

    public void end() {
        api.getCommandManager().fileEnd(checkSum, md5, new Callback<Integer>() {
            @Override
            public void onSuccess(Integer i) {
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onFailure(Throwable error) {
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }
    
    @Override
    public void onFailure(Throwable error) {
        if (listener != null) {
            listener.onError(error);
        }
    }

    @Override
    public void onProgress(int value, int size, int mode) {
        if (listener != null) {
            listener.onProgress(value, size, mode);
        }
    }

    @Override
    public void onSuccess(TGFileResult result) {
        // The result values are stored before end is posted, so fileEnd sends this transfer's
        // checksum and MD5.
        this.checkSum = result.getCheckSum();
        this.md5 = result.getMd5();
        handler.post(this::end);
    }
}
