package com.ralronia.aegis.offline.download;

import com.ralronia.aegis.offline.DownloadEvent;

/**
 * Download lifecycle notifications, each passing a String together with the DownloadEvent.
 */
public interface OfflineCallback {
    void onQueued(String s, DownloadEvent event);

    void onStarted(String s, DownloadEvent event);

    void onCompleted(String s, DownloadEvent event);

    void onFailed(String s, DownloadEvent event);
}
