/*
 * Stand-in for the YC BT SDK's AITools (com.yucheng.ycbtsdk): the history type numbers the app names, the ECG
 * wave filter and the AI diagnosis. It does no signal processing: ecgRealWaveFiltering gives back the recorded
 * samples (16-bit little-endian, as YCWatch.addEcg takes them), and the diagnosis is the one a test set with
 * YCWatch.setDiagnosis (null when none).
 */
package com.yucheng.ycbtsdk;

public class AITools {
    private static final AITools INSTANCE = new AITools(0);

    public AITools(int type) {}

    public static AITools getInstance() { return INSTANCE; }

    public AITools init() { return this; }

    public int[] ecgRealWaveFiltering(byte[] data) {
        int[] out = new int[data.length / 2];
        for (int i = 0; i < out.length; i++) out[i] = (short) ((data[2 * i] & 0xFF) | (data[2 * i + 1] << 8));
        return out;
    }

    public void getAIDiagnosisResult(AIDataResponse response) { response.onAIDiagnosisResult(YCWatch.diagnosis); }

    public interface AIDataResponse {
        void onAIDiagnosisResult(AIDataBean result);
    }

    public static class AIDataBean {
        public int heart, qrstype;
        public boolean is_atrial_fibrillation;
    }

    public static class HealthHistoryData {
        public static final int motionHistoryData = 0x0502, sleepHistoryData = 0x0504, siSleepHistoryData = 0x0529;
    }
}
