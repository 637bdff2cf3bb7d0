package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the class of Google's expansion downloader library, which no registry here serves:
 * the progress of a download, in bytes, milliseconds and bytes per millisecond.
 */
public class DownloadProgressInfo {

    public long mOverallTotal;
    public long mOverallProgress;
    public long mTimeRemaining;
    public float mCurrentSpeed;

    public DownloadProgressInfo(long overallTotal, long overallProgress, long timeRemaining, float currentSpeed) {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
