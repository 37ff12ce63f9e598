package com.zenvolix.bestlink.entity

/**
 * Grades of an ECG or PPG analysis. The screens show a range of grades together (e.g. AF through
 * AF_HIGH, ATRIAL_PREMATURE_BEATS through ATRIAL_PREMATURE_BEATS_LOW), so each family's codes are
 * consecutive. gradeName is shown for grades that have no string resource; name is the key of
 * the ECG statistics and list filter.
 */
enum class HeartGradeEnum(val gradeCode: Int, val gradeName: String) {
    NORMAL(0, "Normal"),
    SINUS_RHYTHM(1, "Sinus rhythm"),
    HIGH_RATE(2, "High heart rate"),
    LOW_RATE(3, "Low heart rate"),
    IRREGULAR(4, "Irregular heart rate"),
    NOISE(5, "Noise"),
    UNCERTAINTY(6, "Uncertain"),
    ARRHYTHMIA(7, "Arrhythmia"),
    SUPRAVENTRICULAR_PREMATURE_BEATS(8, "Supraventricular premature beats"),
    PREMATURE_BEATS_HIGH(10, "Frequent premature beats"),
    PREMATURE_BEATS_MED(11, "Premature beats"),
    PREMATURE_BEATS_LOW(12, "Occasional premature beats"),
    ATRIAL_PREMATURE_BEATS(20, "Atrial premature beats"),
    ATRIAL_PREMATURE_BEATS_HIGH(21, "Frequent atrial premature beats"),
    ATRIAL_PREMATURE_BEATS_MED(22, "Atrial premature beats"),
    ATRIAL_PREMATURE_BEATS_LOW(23, "Occasional atrial premature beats"),
    AF(30, "Atrial fibrillation"),
    AF_HIGH(31, "Atrial fibrillation"),
    AF_SUSPECT(32, "Suspected atrial fibrillation"),
    VENTRICULAR_PREMATURE_BEATS(40, "Ventricular premature beats"),
    VENTRICULAR_PREMATURE_BEATS_HIGH(41, "Frequent ventricular premature beats"),
    VENTRICULAR_PREMATURE_BEATS_MED(42, "Ventricular premature beats"),
    VENTRICULAR_PREMATURE_BEATS_LOW(43, "Occasional ventricular premature beats")
}
