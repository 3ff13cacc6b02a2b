/*
 * Computes the expected total download size from the content's URLs through a SizeEstimator and
 * stores it under contentId. estimateAndStore builds the URL list, rejects estimator IOExceptions
 * and non-positive totals with code 1015, and reports storage failures as 1040. isEmpty reads the
 * stored value back, so a caller can tell whether the estimate still has to run.
 */
package com.ralronia.aegis.offline.download;

import android.database.sqlite.SQLiteException;

import app.util.VdoUtils;

import java.io.IOException;
import java.util.ArrayList;

public class SizeEstimateStep {

    private final SizeEstimator estimator;
    private final OfflineDbAdapter store;
    private final String contentId;
    private final DownloadSpec2 request;

    public SizeEstimateStep(OfflineDbAdapter store, SizeEstimator estimator, String contentId, DownloadSpec2 request) {
        this.store = store;
        this.estimator = estimator;
        this.contentId = contentId;
        this.request = request;
    }

    public void estimateAndStore() throws OfflineException {
        ArrayList<String> urlsToEstimate = new ArrayList<>();

        // The poster is included only when posterUrl is set, as in AssetDownloadStep.
        if (request.posterUrl != null) urlsToEstimate.add(request.posterUrl);
        // The order is the poster if any, then the manifest, then all audio and all video URLs;
        // duplicates are passed on as given.
        urlsToEstimate.add(request.manifestUrl);
        urlsToEstimate.addAll(request.audioUrls);
        urlsToEstimate.addAll(request.videoUrls);

        long size;
        try {
            size = estimator.estimate(urlsToEstimate);
        } catch (IOException e) {
            throw new OfflineException(1015, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
        // A zero or negative total counts as failure and is never stored, which is what lets
        // isEmpty read <= 0 as not yet estimated.
        if (size <= 0) throw new OfflineException(1015, -1, "size estimate failed", null);
        VdoUtils.logInfo("SizeEst", "total "+size);
        try {
            store.setTotalSize(size, contentId);
        } catch (SQLiteException | IllegalStateException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
    }

    public boolean isEmpty() throws OfflineException {
        try {
            return store.getTotalSize(contentId) <= 0;
        } catch (SQLiteException | IllegalStateException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName()+": "+e.getMessage(), e);
        }
    }
}
