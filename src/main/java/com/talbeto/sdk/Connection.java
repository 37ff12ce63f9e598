/*
 * Declares the link to the watch: connecting, sending frames with a type, and two listener hooks
 * through which the link reports state changes, errors, readiness and every packet sent or
 * received.
 */
package com.talbeto.sdk;

/**
 * The link to one watch; implemented by app.bluetooth.BleConnection.
 */
public interface Connection {
    boolean init();

    boolean connect(String address);

    void disconnect();

    void close();

    boolean isConnected();

    boolean send(byte[] data, int type);

    void setCallback(Callback callback);

    void setOnPacketListener(OnPacketListener listener);

    interface Callback {
        void onError(int code);

        void onReady(String name, String address);

        void onConnectionStateChange(int state);
    }

    interface OnPacketListener {
        void onRecvPacket(byte[] data);

        void onSendPacket(byte[] data, boolean success);
    }
}
