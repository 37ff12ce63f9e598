package com.talbeto.sdk;

/**
 * AGPS data manager; TGAPI hands out a new one per call. Nothing in the app uses one yet.
 */
public class TGSyncAGPSManager {
    public final TGAPI api;

    public TGSyncAGPSManager(TGAPI api) {
        this.api = api;
    }
}
