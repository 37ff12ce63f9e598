/*
 * Holds one sport session: date, type, step, duration, calories, distance, heart rate figures,
 * zone values, stride and speed figures, and a list of heart rate samples. Each value is stored as
 * given with no unit conversion or check, and no field is derived from another inside this class.
 */
package com.talbeto.sdk.bean;

import java.util.Date;
import java.util.List;

/**
 * One sport session recorded by the watch.
 */
public class TGSportRecord {
    private Date date;
    /**
     * avgPaceSecs is held apart from duration and distance, and avgHr and maxHr apart from the
     * samples; nothing recomputes them when the others change. E.g. samples of 120, 140 and 160
     * average 140, which a caller can compare with getAvgHr.
     */
    private int avgPaceSecs, type, step, duration, calories, distance, avgHr, maxHr, warmUp, fatBurning, aerobicExercise, anaerobicExercise, extremeExercise, avgStrideFrequency, avgStrideLength, avgSpeed, maxSpeed, minSpeed;
    /**
     * Null until setHearts; the list is stored by reference, so the caller's list and this record
     * share entries.
     */
    private List<HeartRateItem> hearts;

    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public int getAvgPaceSecs() { return avgPaceSecs; }
    public void setAvgPaceSecs(int avgPaceSecs) { this.avgPaceSecs = avgPaceSecs; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getStep() { return step; }
    public void setStep(int step) { this.step = step; }
    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }
    public int getCalories() { return calories; }
    public void setCalories(int calories) { this.calories = calories; }
    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }
    public int getAvgHr() { return avgHr; }
    public void setAvgHr(int avgHr) { this.avgHr = avgHr; }
    public int getMaxHr() { return maxHr; }
    public void setMaxHr(int maxHr) { this.maxHr = maxHr; }
    public void setWarmUp(int warmUp) { this.warmUp = warmUp; }
    public void setFatBurning(int fatBurning) { this.fatBurning = fatBurning; }
    public int getAerobicExercise() { return aerobicExercise; }
    public void setAerobicExercise(int aerobicExercise) { this.aerobicExercise = aerobicExercise; }
    public void setAnaerobicExercise(int anaerobicExercise) { this.anaerobicExercise = anaerobicExercise; }
    public void setExtremeExercise(int extremeExercise) { this.extremeExercise = extremeExercise; }
    public int getAvgStrideFrequency() { return avgStrideFrequency; }
    public void setAvgStrideFrequency(int avgStrideFrequency) { this.avgStrideFrequency = avgStrideFrequency; }
    public void setAvgStrideLength(int avgStrideLength) { this.avgStrideLength = avgStrideLength; }
    public void setAvgSpeed(int avgSpeed) { this.avgSpeed = avgSpeed; }
    public void setMaxSpeed(int maxSpeed) { this.maxSpeed = maxSpeed; }
    public void setMinSpeed(int minSpeed) { this.minSpeed = minSpeed; }
    public List<HeartRateItem> getHearts() { return hearts; }
    public void setHearts(List<HeartRateItem> hearts) { this.hearts = hearts; }

    /** One heart rate sample of the session. */
    public static class HeartRateItem {
        /**
         * Starts at 0 until setHeartrate runs.
         */
        private int heartrate;

        public int getHeartrate() { return heartrate; }
        public void setHeartrate(int heartrate) { this.heartrate = heartrate; }
    }
}
