package com.talbeto.sdk;

/**
 * Result of one SDK request, delivered on the main thread by the app.command commands.
 */
public interface Callback<T> {
    void onSuccess(T result);

    void onFailure(Throwable error);
}
