package com.talbeto.sdk;

/**
 * One request run by app.core.CommandDispatcher; implemented by app.command.BaseCommand.
 */
public interface Command {
    int execute(int type);

    void onStart();

    int getProtocolType();

    int getChannel();

    int onSendPacket(byte[] packet, boolean success);

    int onRecvPacket(byte[] packet);

    void onCompleted();

    void onError(Throwable cause);
}
