/*
 * Performs one polling pass for a download tracked both in the offline store and in the Android
 * DownloadManager. updateProgress reads the expected total size and the stored DownloadManager
 * ids, queries the manager for those ids, sums the bytes received, writes bytes and percent back
 * to the store and posts a CHANGED event. It then reads each id's status from the same cursor: any
 * failure is recorded as an error, all successful triggers the manifest rewrite and completion,
 * and anything else leaves the download to a later call. Listener callbacks run on the main
 * looper; store and manager failures surface as OfflineException.
 */
package com.ralronia.aegis.offline.download;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralronia.aegis.offline.DownloadEvent;

import app.util.VdoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressUpdater {
    private final Context context;
    private final DownloadSpec2 spec;
    private final OfflineDbAdapter store;
    private final StatusListener listener;

    /**
     * Receives events on the main thread: per updateProgress call, one CHANGED, then at most one
     * ERROR or COMPLETED.
     */
    public interface StatusListener {
        enum Status {
            CHANGED, COMPLETED, ERROR
        }

        void onStatusChanged(String downloadId, Status status, DownloadEvent event);
    }

    public ProgressUpdater(Context context, OfflineDbAdapter store, DownloadSpec2 spec, StatusListener listener) {
        this.context = context;
        this.store = store;
        this.spec = spec;
        this.listener = listener;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * Keeps no state between calls beyond what it writes to the store, so completion or failure is
     * only noticed on a call made after the manager reaches that state.
     */
    public void updateProgress() throws OfflineException {
        // get total file size
        final long totalSize;
        try {
            totalSize = store.getTotalSize(spec.downloadId);
        }
        catch (SQLiteException | IllegalStateException e) {
            throw new OfflineException(1040, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }

        // get download ids of all files from db
        final DmsInfo dmsInfo = loadIds();
        // Ids are ordered manifest, optional poster, audio, then video; the same array drives both
        // the byte sum and the status checks.
        final long[] ids = buildIds(dmsInfo);

        // query download manager for progress
        final Cursor cursor;
        try {
            cursor = queryDownloads(context, ids);
        }
        catch (RuntimeException e) {
            throw new OfflineException(1006, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        if (cursor == null) {
            String msg = "DownloadManager cursor null";
            throw new OfflineException(1006, -1, msg, null);
        }

        // compute downloaded size
        final long bytesDownloaded;
        try {
            // On failure the cursor is closed before rethrowing, because the normal close happens
            // only after the statuses are read.
            bytesDownloaded = totalBytesSoFar(ids, cursor);
        }
        catch (IllegalStateException e) {
            cursor.close();
            String msg = "Downloaded size calculation failed. " + e.getClass().getSimpleName() +
                    (e.getMessage() != null ? ": " + e.getMessage(): "");
            throw new OfflineException(1040, -1, msg, e);
        }
        int percent = calculateProgress(bytesDownloaded, totalSize);

        // update progress
        try {
            store.updateProgress(bytesDownloaded, percent, spec.downloadId);
        }
        catch (SQLiteException | IllegalStateException e) {
            cursor.close();
            throw new OfflineException(1040, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        // Null when no poster file name is set, so events then carry no path.
        String filePath = spec.posterFileName != null? spec.directory + File.separator + spec.posterFileName : null;
        final DownloadEvent changed = DownloadEvent.changed(spec.owner, spec.directory, System.currentTimeMillis(),
                totalSize, bytesDownloaded, percent, filePath);
        // CHANGED is posted before statuses are checked, so listeners receive it even on the call
        // that then reports failure or completion.
        postChanged(changed);

        // get status of each file to download
        final int[] statuses = getStatuses(ids, cursor);
        cursor.close();

        // Failure is checked first: if one id failed and all others succeeded, the download is
        // marked failed, not completed.
        if (hasFailed(statuses)) {
            VdoUtils.logError("UpdateProgress", "DM error");
            String message = "DownloadManager: STATUS_FAILED";
            recordError(1006, -1, message);
            return;
        }

        // An id missing from the cursor gets status -1, which is not STATUS_SUCCESSFUL, so
        // completion waits until every id is found and successful.
        if (allDone(statuses)) {
            VdoUtils.logInfo("UpdateProgress", "DM done");

            try {
                // The manifest is rewritten before the store is marked completed, so an
                // IOException leaves the download recorded as failed with code 1031 instead.
                writeManifest();
            }
            catch (IOException e) {
                VdoUtils.logError("UpdateProgress", Log.getStackTraceString(e));
                String message = "manifest error";
                recordError(1031, -1, message);
                return;
            }
            VdoUtils.logInfo("UpdateProgress", "Done");
            try {
                store.markCompleted(spec.downloadId);
            }
            catch (SQLiteException e) {
                throw new OfflineException(1040, -1,
                        e.getClass().getSimpleName() + ": " + e.getMessage(), e);
            }
            // The completion event reports totalSize as both total and downloaded bytes with 100
            // percent, whatever byte count was last measured.
            final DownloadEvent completed = DownloadEvent.completed(spec.owner, spec.directory,
                    System.currentTimeMillis(), totalSize, totalSize, 100, filePath);
            postCompleted(completed);
            return;
        }

        // or continue
        VdoUtils.logInfo("UpdateProgress", "Continuing");
    }

    // load download identifiers from db
    private DmsInfo loadIds() throws OfflineException {
        // An empty identifier string is turned into IllegalStateException so the same catch maps
        // it, like a database error, to code 1040.
        final String dmsJson;
        try {
            dmsJson = store.getDlIdentifiers(spec.downloadId);
            if (VdoUtils.isEmptyString(dmsJson)) {
                throw new IllegalStateException("empty identifiers");
            }
        }
        catch (SQLiteException | IllegalStateException e) {
            throw new OfflineException(1040, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        try {
            return new DmsParser(dmsJson).parse();
        }
        catch (JSONException e) {
            throw new OfflineException(1040, -1,
                    e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    // edit manifest from dir into the output file
    private void writeManifest() throws IOException {
        // Reads the manifest file and writes the edited result to outputFileName in the same
        // directory, passing the spec's track ids.
        final String manifestPath = spec.directory + File.separator + spec.manifestFileName;
        final String mergedPath = spec.directory + File.separator + spec.outputFileName;
        MpdEditor editor = new MpdEditor(manifestPath, mergedPath, spec.trackIds);
        editor.edit();
    }

    // store error in db and notify listener with it
    private void recordError(int errorCode, int httpCode, String message) throws OfflineException {
        // Builds the extra text as JSON with the message, plus httpStatus only when httpCode is
        // positive; every call here passes -1, so extra is like {"message":"manifest error"}. The
        // same text is stored and sent in the ERROR event, which carries sizes -1 and 0, percent 0
        // and no path.
        String extra;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message", message);
            if (httpCode > 0) {
                jsonObject.put("httpStatus", httpCode);
            }
            extra = jsonObject.toString();
        }
        catch (JSONException e) {
            throw new OfflineException(1001, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }
        try {
            store.markFailedWithReason(errorCode, extra, spec.downloadId);
        }
        catch (SQLiteException e) {
            throw new OfflineException(1040, -1, e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        }

        final DownloadEvent error = DownloadEvent.error(spec.owner, spec.directory, errorCode, extra,
                System.currentTimeMillis(), -1L, 0L, 0, null);
        postError(error);
    }

    private Cursor queryDownloads(Context context, long[] ids) {
        // Filters by every tracked id at once, so one cursor holds all rows and the helpers below
        // search it by id.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(ids);
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.query(query);
    }

    /**
     * Each lookup rescans the cursor from its first row, so the cost grows with ids times rows.
     */
    private static int[] getStatuses(long[] ids, Cursor masterCursor) {
        int[] statuses = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            statuses[i] = findStatus(ids[i], masterCursor);
        }
        return statuses;
    }

    private static boolean allDone(int[] statuses) {
        for (int status : statuses) {
            if (status != DownloadManager.STATUS_SUCCESSFUL) return false;
        }
        return true;
    }

    private static boolean hasFailed(int[] statuses) {
        for (int status : statuses) {
            if (status == DownloadManager.STATUS_FAILED) return true;
        }
        return false;
    }

    private long[] buildIds(DmsInfo dmsInfo) {
        ArrayList<Long> ids = new ArrayList<>();

        ids.add(dmsInfo.manfId);

        // the second id is only tracked when a posterUrl is set
        if (spec.posterUrl != null && dmsInfo.posterId > 0) {
            ids.add(dmsInfo.posterId);
        }

        for (long id : dmsInfo.audioIds) {
            ids.add(id);
        }
        for (long id : dmsInfo.videoIds) {
            ids.add(id);
        }
        return toLongArray(ids);
    }

    private static long[] toLongArray(ArrayList<Long> list) {
        final long[] array = new long[list.size()];
        for (int i = 0; i < list.size(); i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    /**
     * Double arithmetic cannot overflow for large byte counts; the result is truncated: 50 of 200
     * gives 25, 199 of 200 gives 99. A total below 1 yields 0, and results are clamped to 0..100,
     * so 300 of 200 gives 100.
     */
    private static int calculateProgress(long done, long total) {
        if (total < 1) return 0;
        int progress = (int) (((double) done) * 100 / ((double) total));
        return progress >= 0? Math.min(progress, 100): 0;
    }

    /**
     * Returns -1 when the cursor is empty, a column is missing or no row has the id; -1 is neither
     * STATUS_SUCCESSFUL nor STATUS_FAILED, so such an id counts as still pending.
     */
    private static int findStatus(long id, Cursor cursor) {
        String message;
        // find status in downloads cursor
        if (cursor.moveToFirst()) {
            do {
                try {
                    long currId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    if (currId == id) {
                        return cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    }
                }
                catch (IllegalArgumentException e) {
                    message = Log.getStackTraceString(e);
                    VdoUtils.logError("UpdateProgress", message);
                    break;
                }
            } while (cursor.moveToNext());
        }
        else {
            message = "empty";
            VdoUtils.logError("UpdateProgress", message);
        }
        // not found - default status
        return -1;
    }

    /**
     * Unlike findStatus, an empty cursor or a missing column throws IllegalStateException, which
     * updateProgress maps to code 1040; an id with no row returns -1.
     */
    private long getBytesSoFar(long id, Cursor cursor) {
        // find downloaded so far in downloads cursor
        if (!cursor.moveToFirst()) {
            throw new IllegalStateException("DownloadManager cursor empty");
        }
        do {
            try {
                long currId = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                if (currId == id) {
                    return cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                }
            }
            catch (IllegalArgumentException e) {
                throw new IllegalStateException(e);
            }
        } while (cursor.moveToNext());
        // not found
        return -1;
    }

    /**
     * Skips negative sizes, so an id with no row adds nothing: sizes 100, -1 and 50 sum to 150.
     */
    private long totalBytesSoFar(long[] ids, Cursor cursor) {
        long total = 0;
        for (long id: ids) {
            long currDlSize = getBytesSoFar(id, cursor);
            if (currDlSize >= 0) {
                total += currDlSize;
            }
        }
        return total;
    }

    private void postError(final DownloadEvent error) {
        // The listener runs later on the main thread, not inside updateProgress, so it always sees
        // the store writes made before the post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyError(error);
            }
        });
    }

    private void notifyError(DownloadEvent error) {
        listener.onStatusChanged(spec.downloadId, StatusListener.Status.ERROR, error);
    }

    private void postCompleted(final DownloadEvent completed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyCompleted(completed);
            }
        });
    }

    private void notifyCompleted(DownloadEvent completed) {
        listener.onStatusChanged(spec.downloadId, StatusListener.Status.COMPLETED, completed);
    }

    private void postChanged(final DownloadEvent changed) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                notifyChanged(changed);
            }
        });
    }

    private void notifyChanged(DownloadEvent changed) {
        listener.onStatusChanged(spec.downloadId, StatusListener.Status.CHANGED, changed);
    }
}
