/*
 * Forwards every BandwidthMeter callback to an optional wrapped meter, and also sums the bytes
 * reported through onBytesTransferred, logging and resetting that sum once per period while
 * transfers are active. When the count of active transfers goes from zero to one, onTransferStart
 * posts the logging runnable on the handler given to setHandler. The runnable reposts itself while
 * transfers remain active, so logging stops at the first tick after the last transfer ends. All
 * methods and the runnable lock on the instance, because they share the counters. setHandler must
 * be called before the first transfer starts, because scheduling uses the handler; without a
 * wrapped meter the query methods return -1 or false.
 */
package com.lorletix.vrmediaplayer;

import android.os.Handler;

import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.util.Assertions;

/**
 * Wrapper around a bandwidth meter that logs a running count of transferred
 * bytes at periodic intervals.
 */
public class LoggingBandwidthMeter implements BandwidthMeter {
    private static final String TAG = "LoggingBandwidthMeter";

    // Wrapped bandwidth meter.
    private BandwidthMeter bandwidthMeter_;

    /**
     * Delay in milliseconds between log ticks, passed straight to postDelayed.
     */
    private long periodMs_;
    /**
     * Bytes summed since the last tick; each log run resets it to zero.
     */
    private long bytesTransferred_;
    private Handler handler_;
    private Runnable logStats_;
    /**
     * True while a log run is posted and has not yet run, so at most one post is pending at a
     * time.
     */
    private boolean reportScheduled_;
    /**
     * Transfers started but not yet ended; this decides whether the runnable reposts itself.
     */
    private int currentTransfers_;

    public LoggingBandwidthMeter(long periodMs) {
        super();
        periodMs_ = periodMs;
        reportScheduled_ = false;

        logStats_ = new Runnable() {
            @Override
            public void run() {
                // The runnable runs on the handler's thread, so it takes the same lock as the
                // synchronized callbacks before it reads and resets the counters.
                synchronized (LoggingBandwidthMeter.this) {
                    VrLog.d(TAG, LoggingBandwidthMeter.this.bytesTransferred_ + " bytes transferred since last tick");
                    reportScheduled_ = false;
                    bytesTransferred_ = 0;
                    // Reposts only while transfers are active. For example, with a 1000 ms period,
                    // a transfer started at 0 ms and ended at 2500 ms is logged at 1000, 2000 and
                    // 3000 ms, and nothing is posted after that.
                    if (currentTransfers_ > 0) {
                        maybeScheduleNextReport();
                    }
                }
            }
        };
    }

    public LoggingBandwidthMeter setHandler(Handler h) {
        handler_ = h;
        return this;
    }

    public LoggingBandwidthMeter setBandwidthMeter(BandwidthMeter bm) {
        bandwidthMeter_ = bm;
        return this;
    }

    @Override
    public synchronized int onRequestSent() {
        // Returns -1 as the request id when no wrapped meter is set.
        int retVal = -1;

        if (bandwidthMeter_ != null) {
            retVal = bandwidthMeter_.onRequestSent();
        }

        return retVal;
    }

    @Override
    public synchronized void onRequestFailed(int requestId) {
        if (bandwidthMeter_ != null) {
            bandwidthMeter_.onRequestFailed(requestId);
        }
    }

    @Override
    public synchronized void onResponseReceived(int requestId) {
        if (bandwidthMeter_ != null) {
            bandwidthMeter_.onResponseReceived(requestId);
        }
    }

    @Override
    public synchronized void onTransferStart() {
        currentTransfers_++;
        // Only the start of the first concurrent transfer schedules a report; later starts rely on
        // the post that is already pending.
        if (currentTransfers_ == 1) {
            maybeScheduleNextReport();
        }
        if (bandwidthMeter_ != null) {
            bandwidthMeter_.onTransferStart();
        }

    }

    @Override
    public synchronized void onBytesTransferred(int bytesTransferred) {
        bytesTransferred_ += bytesTransferred;
        if (bandwidthMeter_ != null) {
            bandwidthMeter_.onBytesTransferred(bytesTransferred);
        }
    }

    @Override
    public synchronized void onTransferEnd() {
        // An end without a matching start throws IllegalArgumentException here, so the count never
        // goes negative.
        Assertions.checkArgument(currentTransfers_ > 0);
        currentTransfers_--;
        if (bandwidthMeter_ != null) {
            bandwidthMeter_.onTransferEnd();
        }
    }

    @Override
    public synchronized long getBitrateEstimate() {
        long retVal = -1;

        if (bandwidthMeter_ != null) {
            retVal = bandwidthMeter_.getBitrateEstimate();
        }

        return retVal;
    }

    @Override
    public synchronized long getResponseTimeMsEstimate() {
        long retVal = -1;

        if (bandwidthMeter_ != null) {
            retVal = bandwidthMeter_.getResponseTimeMsEstimate();
        }

        return retVal;
    }

    @Override
    public synchronized long getSampledTimeMs() {
        long retVal = -1;

        if (bandwidthMeter_ != null) {
            retVal = bandwidthMeter_.getSampledTimeMs();
        }

        return retVal;
    }

    @Override
    public synchronized boolean isTransferInProcess() {
        boolean retVal = false;

        if (bandwidthMeter_ != null) {
            retVal = bandwidthMeter_.isTransferInProcess();
        }

        return retVal;
    }

    /**
     * The flag prevents duplicate posts; the handler must not be null at this point.
     */
    private synchronized void maybeScheduleNextReport() {
        if (!reportScheduled_) {
            reportScheduled_ = true;
            handler_.postDelayed(logStats_, periodMs_);
        }
    }
}
