package com.ralronia.aegis.offline.download;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import com.ralronia.aegis.offline.DownloadEvent;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one download on its own thread: stores the row, runs the size, licence and asset steps,
 * then polls ProgressUpdater about once a second until it reports COMPLETED or ERROR. The
 * callback hears, on the main thread: onQueued once the row is stored, onStarted once the files
 * are enqueued to DownloadManager, then onCompleted or onFailed (errorCode = the
 * OfflineException code, extra = {"message": ...}).
 */
public class OfflineDownloader {
    private static final long POLL_INTERVAL_MS = 1000;

    private final Context context;
    private final OfflineDbAdapter store;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public OfflineDownloader(Context context) {
        this.context = context.getApplicationContext();
        this.store = OfflineDbAdapter.getInstance(context);
    }

    /** specJson as DownloadSpec.fromJson reads it; it is stored as given in the row of mediaId. */
    public void download(final String specJson, final String mediaId, final OfflineCallback callback) {
        new Thread(() -> run(specJson, mediaId, callback), "OfflineDownloader").start();
    }

    private void run(String specJson, String mediaId, OfflineCallback callback) {
        DownloadSpec2 spec = null;
        try {
            spec = storeRow(specJson, mediaId);
            final DownloadEvent queued = progressEvent(spec, -1);
            mainHandler.post(() -> callback.onQueued(mediaId, queued));

            new SizeEstimateStep(store, new SizeEstimator(), mediaId, spec).estimateAndStore();
            LicenseDownloadStep licenseStep = new LicenseDownloadStep(context, store, spec);
            if (licenseStep.needsLicense()) licenseStep.storeLicense();
            AssetDownloadStep assetStep = new AssetDownloadStep(context, store, mediaId, spec);
            if (assetStep.needsDownload()) assetStep.download();
            final DownloadEvent started = progressEvent(spec, store.getTotalSize(mediaId));
            mainHandler.post(() -> callback.onStarted(mediaId, started));

            poll(spec, callback);
        } catch (OfflineException e) {
            fail(spec, mediaId, callback, e);
        } catch (SQLiteException e) {
            fail(spec, mediaId, callback, new OfflineException(1040, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private DownloadSpec2 storeRow(String specJson, String mediaId) throws OfflineException {
        DownloadSpec2 spec;
        JSONObject meta;
        try {
            DownloadSpec downloadSpec = DownloadSpec.fromJson(specJson);
            spec = new MediaInfoFactory(downloadSpec, mediaId).build();
            meta = new JSONObject(downloadSpec.getValue("dss.meta"));
        } catch (JSONException | IllegalArgumentException | IndexOutOfBoundsException e) {
            // fromJson throws IndexOutOfBoundsException for a dss.pos key without "_"
            throw new OfflineException(1001, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        File dir = new File(spec.directory);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new OfflineException(1001, -1, "cannot create " + dir, null);
        }
        if (!store.insertNewVdo(mediaId, spec.directory, meta.optString("title"), meta.optString("description"),
                specJson, spec.owner.durationMs)) {
            throw new OfflineException(1040, -1, "row not stored", null);
        }
        return spec;
    }

    /* on this thread; returns once the listener has heard COMPLETED or ERROR */
    private void poll(DownloadSpec2 spec, OfflineCallback callback) throws OfflineException, InterruptedException {
        final AtomicBoolean finished = new AtomicBoolean(false);
        ProgressUpdater updater = new ProgressUpdater(context, store, spec, (id, status, event) -> {
            if (status == ProgressUpdater.StatusListener.Status.COMPLETED) {
                finished.set(true);
                callback.onCompleted(id, event);
            } else if (status == ProgressUpdater.StatusListener.Status.ERROR) {
                finished.set(true);
                callback.onFailed(id, event);
            }
        });
        while (true) {
            updater.updateProgress();
            // ProgressUpdater posts its status to the main looper: wait for it before polling again,
            // so that a finished download is not polled twice.
            ConditionVariable seen = new ConditionVariable();
            mainHandler.post(seen::open);
            seen.block();
            if (finished.get()) return;
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    private void fail(DownloadSpec2 spec, String mediaId, OfflineCallback callback, OfflineException e) {
        String extra;
        try {
            extra = new JSONObject().put("message", e.getMessage()).toString();
        } catch (JSONException jsonException) {
            extra = null;
        }
        try {
            store.markFailedWithReason(e.errorCode, extra, mediaId);
        } catch (SQLiteException sqLiteException) {
            // the failure is still reported
        }
        final DownloadEvent error = DownloadEvent.error(spec != null ? spec.owner : null,
                spec != null ? spec.directory : null, e.errorCode, extra, System.currentTimeMillis(), -1L, 0L, 0, null);
        mainHandler.post(() -> callback.onFailed(mediaId, error));
    }

    private static DownloadEvent progressEvent(DownloadSpec2 spec, long totalSize) {
        return DownloadEvent.changed(spec.owner, spec.directory, System.currentTimeMillis(), totalSize, 0L, 0, null);
    }
}
