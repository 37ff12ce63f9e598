/*
 * Holds today's weather as int fields (current, max and min temperature, humidity, pm, type, uv)
 * plus three FutureWeather forecasts. Values are stored and read back unchanged; no conversion
 * happens here.
 */
package com.talbeto.sdk.bean;

/**
 * Weather for today and the next three days.
 */
public class TGWeather {
    /**
     * All ints default to 0, so an unset field cannot be told apart from a real 0.
     */
    private int currentTemp, humidity, maxTemp, minTemp, pm, type, uv;
    /**
     * future1, future2 and future3 are separate fields, not a list, and each stays null until set;
     * callers reading a getter must handle null.
     */
    private FutureWeather future1, future2, future3;

    public int getCurrentTemp() { return currentTemp; }
    public void setCurrentTemp(int currentTemp) { this.currentTemp = currentTemp; }
    public int getHumidity() { return humidity; }
    public void setHumidity(int humidity) { this.humidity = humidity; }
    public int getMaxTemp() { return maxTemp; }
    public void setMaxTemp(int maxTemp) { this.maxTemp = maxTemp; }
    public int getMinTemp() { return minTemp; }
    public void setMinTemp(int minTemp) { this.minTemp = minTemp; }
    public int getPm() { return pm; }
    public void setPm(int pm) { this.pm = pm; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getUv() { return uv; }
    public void setUv(int uv) { this.uv = uv; }
    public FutureWeather getFuture1() { return future1; }
    public void setFuture1(FutureWeather future1) { this.future1 = future1; }
    public FutureWeather getFuture2() { return future2; }
    public void setFuture2(FutureWeather future2) { this.future2 = future2; }
    public FutureWeather getFuture3() { return future3; }
    public void setFuture3(FutureWeather future3) { this.future3 = future3; }

    /** Forecast of one later day. */
    public static class FutureWeather {
        private int type, maxTemp, minTemp;

        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
        public int getMaxTemp() { return maxTemp; }
        public void setMaxTemp(int maxTemp) { this.maxTemp = maxTemp; }
        public int getMinTemp() { return minTemp; }
        public void setMinTemp(int minTemp) { this.minTemp = minTemp; }
    }
}
