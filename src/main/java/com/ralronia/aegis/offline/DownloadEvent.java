/*
 * Immutable report whose type is fixed by the factory used: changed and completed share one
 * signature and differ only in the type they stamp, while error alone accepts a code and extra
 * text. Every field is public and final, so receivers read them directly.
 */
package com.ralronia.aegis.offline;

import app.media.MediaInfo;

/**
 * One report about a download: a progress change, its completion or an error. Sizes are in bytes;
 * totalSize is -1 while unknown. errorCode is -1 and extra null unless type is ERROR.
 */
public final class DownloadEvent {
    /**
     * type holds one of these three ints; toString prints the raw number, so a completed event
     * shows as 1.
     */
    public static final int CHANGED = 0;
    public static final int COMPLETED = 1;
    public static final int ERROR = 2;

    public final int type;
    public final MediaInfo owner;
    public final String directory;
    public final int errorCode;
    public final String extra;
    public final long time;
    public final long totalSize;
    public final long bytesDownloaded;
    public final int percent;
    public final String filePath;

    /**
     * Private, so the three factories below are the only way to build an event and type always
     * matches one of the constants.
     */
    private DownloadEvent(int type, MediaInfo owner, String directory, int errorCode, String extra, long time,
                          long totalSize, long bytesDownloaded, int percent, String filePath) {
        this.type = type;
        this.owner = owner;
        this.directory = directory;
        this.errorCode = errorCode;
        this.extra = extra;
        this.time = time;
        this.totalSize = totalSize;
        this.bytesDownloaded = bytesDownloaded;
        this.percent = percent;
        this.filePath = filePath;
    }

    public static DownloadEvent changed(MediaInfo owner, String directory, long time, long totalSize,
                                        long bytesDownloaded, int percent, String filePath) {
        return new DownloadEvent(CHANGED, owner, directory, -1, null, time, totalSize, bytesDownloaded, percent, filePath);
    }

    public static DownloadEvent completed(MediaInfo owner, String directory, long time, long totalSize,
                                          long bytesDownloaded, int percent, String filePath) {
        return new DownloadEvent(COMPLETED, owner, directory, -1, null, time, totalSize, bytesDownloaded, percent, filePath);
    }

    public static DownloadEvent error(MediaInfo owner, String directory, int errorCode, String extra, long time,
                                      long totalSize, long bytesDownloaded, int percent, String filePath) {
        return new DownloadEvent(ERROR, owner, directory, errorCode, extra, time, totalSize, bytesDownloaded, percent, filePath);
    }

    @Override
    public String toString() {
        // Example: a change with 512 of 1024 bytes at 50% prints as [0, owner, -1, null, 512/1024
        // (50%), path]; percent is printed as passed, not computed from the byte counts, and
        // directory and time are left out.
        return "[" + type + ", " + owner + ", " + errorCode + ", " + extra + ", " + bytesDownloaded + "/" + totalSize
                + " (" + percent + "%), " + filePath + "]";
    }
}
