/*
 * Holds the SDK version, several algorithm version numbers as ints and a detailVersion string,
 * each set on its own.
 */
package com.talbeto.sdk.bean;

/**
 * Firmware and algorithm versions.
 */
public class TGVersionInfo {
    /**
     * Each version is 0 until its setter runs.
     */
    private int sdkVersion, hrAlgorithmVersion, sleepAlgorithmVersion, stepAlgorithmVersion, gestureAlgorithmVersion, pcbAlgorithmVersion;
    /**
     * Null until set, unlike the int versions, which default to 0.
     */
    private String detailVersion;

    public void setSdkVersion(int sdkVersion) { this.sdkVersion = sdkVersion; }
    public void setHrAlgorithmVersion(int hrAlgorithmVersion) { this.hrAlgorithmVersion = hrAlgorithmVersion; }
    public void setSleepAlgorithmVersion(int sleepAlgorithmVersion) { this.sleepAlgorithmVersion = sleepAlgorithmVersion; }
    public void setStepAlgorithmVersion(int stepAlgorithmVersion) { this.stepAlgorithmVersion = stepAlgorithmVersion; }
    public void setGestureAlgorithmVersion(int gestureAlgorithmVersion) { this.gestureAlgorithmVersion = gestureAlgorithmVersion; }
    public void setPcbAlgorithmVersion(int pcbAlgorithmVersion) { this.pcbAlgorithmVersion = pcbAlgorithmVersion; }
    public void setDetailVersion(String detailVersion) { this.detailVersion = detailVersion; }
}
