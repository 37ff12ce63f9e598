package com.talbeto.sdk;

/**
 * A {@link Callback} that also hears how far a transfer has gone.
 */
public interface ProgressCallback<T> extends Callback<T> {
    void onProgress(int percent, int current, int total);
}
