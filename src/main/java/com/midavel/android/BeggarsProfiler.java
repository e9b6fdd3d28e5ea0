/*
 * Measures elapsed time with System.nanoTime, keeping one start for the current period and one for
 * a cumulative span; both are set at construction. The logPeriod and logCumulativePeriod methods
 * append the elapsed milliseconds to a buffer and restart the matching timer. dumpLog writes the
 * whole buffer as one debug entry and empties it. No method is synchronized.
 */
package com.midavel.android;

import android.util.Log;

public class BeggarsProfiler {
    private String logTag;

    private long periodStart = 0;

    private long cumulativePeriodStart = 0;

    private StringBuffer log = new StringBuffer();

    private boolean loggingEnabled = true;

    public BeggarsProfiler() {
        init("BeggarsProfiler");
    }

    public BeggarsProfiler(String logTag) {
        init(logTag);
    }

    public void start() {
        startPeriod();
        // The cumulative span starts at the same instant as the period.
        cumulativePeriodStart = periodStart;
    }

    public void startPeriod() {
        periodStart = System.nanoTime();
    }

    public long getPeriod() {
        return System.nanoTime() - periodStart;
    }

    public long getPeriodAndStart() {
        long period = getPeriod();
        startPeriod();
        return period;
    }

    public long getCumulativePeriod() {
        return System.nanoTime() - cumulativePeriodStart;
    }

    public long getCumulativePeriodAndStart() {
        long period = getCumulativePeriod();
        // Calling start also restarts the period, so both timers reset together.
        start();
        return period;
    }

    public long period() {
        return System.nanoTime() - periodStart;
    }

    public void logPeriod() {
        logPeriod("");
    }

    public void logPeriod(String message) {
        log(getPeriodAndStart(), message);
    }

    public void logCumulativePeriod() {
        logCumulativePeriod("");
    }

    public void logCumulativePeriod(String message) {
        log(getCumulativePeriodAndStart(), message);
    }

    public void dumpLog() {
        if (loggingEnabled)
            Log.d(logTag, "BeggarsProfiler:" + log.toString());
        // The buffer is emptied even when logging is disabled.
        log.delete(0, log.length());
    }

    public String getLogTag() {
        return logTag;
    }

    public void setLogTag(String logTag) {
        this.logTag = logTag;
    }

    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    public void enableLogging() {
        setLoggingEnabled(true);
    }

    public void disableLogging() {
        setLoggingEnabled(false);
    }

    private void init(String logTag) {
        setLogTag(logTag);
        start();
    }

    private void log(long period, String message) {
        // Nanoseconds become milliseconds, e.g. 2,500,000 ns gives "2.5 ms"; while logging is
        // disabled the entry is dropped although the caller's timer still restarts.
        if (loggingEnabled)
            log.append("\n").append(message).append(" ")
                    .append(Float.toString(period / 1000000.0f)).append(" ms");
    }
}
