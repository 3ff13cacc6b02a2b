package com.ralronia.aegis.offline.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import app.util.VdoUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Enqueues the poster, manifest, audio and video downloads for one content id and records each
 * DownloadManager id in the store. Each part is checked on its own, so a rerun enqueues only the
 * parts that have no recorded id yet.
 */
public class AssetDownloadStep {

    private final Context context;
    private final OfflineDbAdapter store;
    private final String contentId;
    private final DownloadSpec2 request;

    public AssetDownloadStep(Context context, OfflineDbAdapter store, String contentId, DownloadSpec2 request) {
        this.context = context;
        this.store = store;
        this.contentId = contentId;
        this.request = request;
    }

    // do not pass null, emtpy, invalid uris to this method
    private long enqueueDownload(String path, String urlString) {
        // returns the download manager id of the enqueued request
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Request req = new DownloadManager.Request(Uri.parse(urlString));
        req.setDestinationUri(Uri.fromFile(new File(path)));
        // Hidden notifications require the DOWNLOAD_WITHOUT_NOTIFICATION permission, otherwise
        // DownloadManager rejects the request.
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
        return dm.enqueue(req);
    }

    // no null, empty, invalid uris
    private long[] enqueueAll(ArrayList<String> uris) {
        // An empty list yields an empty array and enqueues nothing.
        long[] identifiers = new long[uris.size()];
        for (int i = 0; i < uris.size(); i++) {
            String uri = uris.get(i);
            // Files are named by the URI's last path segment, e.g. ".../v/seg1.mp4" is saved as
            // directory/seg1.mp4.
            String filename = Uri.parse(uri).getLastPathSegment();
            if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("invalid uri");
            identifiers[i] = enqueueDownload(new File(request.directory, filename).toString(), uri);
        }
        return identifiers;
    }

    /**
     * The poster is fetched from posterUrl, so posterUrl must be a URI with a non-empty last path
     * segment.
     */
    private long enqueuePosterDownload() {
        String filename = Uri.parse(request.posterUrl).getLastPathSegment();
        if (filename == null || filename.isEmpty()) throw new IllegalArgumentException("invalid posuri");
        return enqueueDownload(new File(request.directory, filename).toString(), request.posterUrl);
    }

    /**
     * Identifiers must already be stored for contentId. An empty value is a failure (1040), not
     * "nothing started".
     */
    private DmsInfo loadStatus() throws OfflineException {
        // get saved download ids
        String identifiersStr;
        try {
            identifiersStr = store.getDlIdentifiers(contentId);
            if (VdoUtils.isEmptyString(identifiersStr)) throw new IllegalStateException("empty identifiers");
        } catch (SQLiteException | IllegalStateException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }

        DmsInfo dl;
        try {
            dl = new DmsParser(identifiersStr).parse();
        } catch (JSONException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }

        return dl;
    }

    /**
     * Parts already started are left alone. An invalid URI maps to 1001 and storage or JSON
     * failures map to 1040.
     */
    public void download() throws OfflineException {
        DmsInfo dlinfo = loadStatus();

        try {
            if (dlinfo.manfId < 0) {
                // the manifest is recorded before its download is enqueued
                store.setManifest(request.outputFileName, contentId);

                // start fetching the main file
                long manfId = enqueueMainFile();
                // Each id is stored right after its enqueue, so a later failure does not cause
                // earlier parts to be enqueued again on retry.
                store.setManufacturerId(manfId, contentId);
            }

            // posterUrl null for some requests
            if (request.posterUrl != null && dlinfo.posterId < 0) {
                // start downloading poster
                long posId = enqueuePosterDownload();
                store.setPosIds(new long[]{posId}, contentId);
            }

            // An empty id array counts as not started, so this branch runs again while the stored
            // audio ids stay empty.
            if (dlinfo.audioIds.length == 0) {
                // update audio
                long[] audioIds = enqueueAll(request.audioUrls);
                store.setAudioIds(audioIds, contentId);
            }

            if (dlinfo.videoIds.length == 0) {
                // update video
                long[] videoIds = enqueueAll(request.videoUrls);
                store.setVidIds(videoIds, contentId);
            }
        } catch (JSONException | SQLiteException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        } catch (IllegalArgumentException e) {  // if args are invalid
            throw new OfflineException(1001, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
    }

    /**
     * These conditions must match the ones in download(), or a caller could skip or repeat a
     * needed part.
     */
    public boolean needsDownload() throws OfflineException {
        DmsInfo dlinfo = loadStatus();
        // return true even if one dl isn't yet initiated
        return dlinfo.manfId<0
                || (request.posterUrl!=null && dlinfo.posterId<0)    // sometimes no posterUrl, a request may not have a poster
                || dlinfo.audioIds.length == 0
                || dlinfo.videoIds.length == 0;
    }

    /**
     * The manifest comes from manifestUrl and is saved under manifestFileName.
     */
    private long enqueueMainFile() {
        return enqueueDownload(new File(request.directory, request.manifestFileName).toString(), request.manifestUrl);
    }
}
