package com.talbeto.sdk;

/**
 * Firmware update manager; TGAPI hands out a new one per call. Nothing in the app uses one yet.
 */
public class TGOTAManager {
    public final TGAPI api;

    public TGOTAManager(TGAPI api) {
        this.api = api;
    }
}
