// Stand-in for the G-series watch SDK (com.evmero.protocol and the bundled com.inuker.bluetooth library): a callback the app hands in; see app.standin.GWatch.
package com.evmero.protocol.listener.data;
/** Buttons and gestures on the watch that act on the phone (calls, music, SOS). */
public interface IDeviceControlPhoneModelState {
    void rejectPhone(); void appAnswerCall(); void cliencePhone(); void inPttModel(); void outPttModel(); void knocknotify(int type); void sos();
    void nextMusic(); void previousMusic(); void playMusic(); void pauseMusic(); void pauseAndPlayMusic(); void voiceUp(); void voiceDown();
    void oprateMusicSuccess(); void oprateMusicFail();
}
