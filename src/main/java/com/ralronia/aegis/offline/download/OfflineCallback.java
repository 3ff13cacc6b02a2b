/*
 * Receives download lifecycle events for a media id (queued, started, completed or failed), each
 * with its DownloadEvent.
 */
package com.ralronia.aegis.offline.download;

import com.ralronia.aegis.offline.DownloadEvent;

public interface OfflineCallback {
    void onQueued(String mediaId, DownloadEvent event);

    void onStarted(String mediaId, DownloadEvent event);

    void onCompleted(String mediaId, DownloadEvent event);

    void onFailed(String mediaId, DownloadEvent event);
}
