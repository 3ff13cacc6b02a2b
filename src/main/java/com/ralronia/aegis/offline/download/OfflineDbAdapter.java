/*
 * Reads and writes download state in two SQLite tables reached through DbHelper. offline_vdos
 * holds one row per media id with its spec, status, progress, file location and several JSON text
 * columns. vdo_queue is only read for a spec, checked for removal, or deleted from here. One
 * instance serves the whole process, and its private helpers and getMediaFilePath are synchronized
 * on it. Public methods build a QueryArgs or ContentValues and go through queryValue, updateRow,
 * insertRow or deleteRows. JSON columns such as dlIdentifiers, extras and posters are changed by
 * reading the whole string, changing one key and writing it back.
 */
package com.ralronia.aegis.offline.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.VdoUtils;
import com.ralronia.aegis.offline.download.db.DbHelper;

public class OfflineDbAdapter {

	private static OfflineDbAdapter instance = null;
	
	private final DbHelper dbHelper;

	
	private OfflineDbAdapter(Context applicationContext) {
		this.dbHelper = new DbHelper(applicationContext);
	}

	
	/**
	 * Creates the single instance lazily under the class lock. Only the application context is
	 * kept, so later calls with other contexts return the same instance unchanged.
	 */
	public static synchronized OfflineDbAdapter getInstance(Context context) {
		if (instance == null) {
			instance = new OfflineDbAdapter(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Returns the named column of the first matching row as a String, Integer or Long, depending
	 * on c. It returns null when no row matches or when c is any other class.
	 */
	private synchronized Object queryValue(QueryArgs args, Class c) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		Cursor cursor = db.query(args.table, new String[]{args.column}, args.selection, args.selectionArgs,
				args.groupBy, args.having, args.orderBy);
		
		Object value = null;
		try { 
			if (cursor.moveToFirst()) {
				if (c == String.class) {
					value = cursor.getString(cursor.getColumnIndexOrThrow(args.column));
				} else if (c == Integer.class) {
					value = cursor.getInt(cursor.getColumnIndexOrThrow(args.column));
				} else if (c == Long.class) {
					value = cursor.getLong(cursor.getColumnIndexOrThrow(args.column));
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return value;
	}

	private String queryString(QueryArgs args) {
		return (String) queryValue(args, String.class);
	}
	
	private long queryLong(QueryArgs args) {
		Long value = (Long) queryValue(args, Long.class);
		// Returns -10 when no row matches, which differs from the -1 that insertNewVdo writes as
		// totalSize.
		return (value != null? value : -10);
	}

	private static JSONArray toJsonArray(long[] ids) {
		JSONArray ja = new JSONArray();
		for (long id : ids) {
			ja.put(id);
		}
		return ja;
	}
	
	/**
	 * Deletes every row matching the clause; no match is not an error.
	 */
	private synchronized void deleteRows(String vdoTable, String whereClause, String[] whereArgs) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		
		database.delete(vdoTable, whereClause, whereArgs);
	}
	
	private synchronized boolean updateRow(ContentValues updatedValues, String vdoTable, String mediaId) {
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// Success means exactly one row changed: an unknown mediaId (0 rows) and duplicate rows
		// both give false.
		return database.update(vdoTable, updatedValues, "mediaId = ?",
				new String[]{mediaId}) == 1;
	}
	
	private synchronized boolean insertRow(String vdoTable, String hackColumn, ContentValues newValues) {
		
		SQLiteDatabase database = dbHelper.getWritableDatabase();
		// SQLiteDatabase.insert returns -1 on failure and the new row id otherwise; hackColumn is
		// passed through as its nullColumnHack.
		long result = database.insert(vdoTable, hackColumn, newValues);
		if (result == -1) {
			VdoUtils.logError("DbAdapter", "not created");
			return false;
		}
		VdoUtils.logInfo("DbAdapter", ""+result);
		return true;
	}

	// return if media is marked as deleted or cancelled
	private synchronized boolean isCancelledOrDeleted(String mediaId, String vdoTable) {

		SQLiteDatabase database = dbHelper.getReadableDatabase();
		
		Cursor cursor = database.query(vdoTable, new String[]{"mediaId", "cancelled",
			"deleted"}, "mediaId = ?", new String[]{mediaId}, null, null, null);

		// Both branches below overwrite this, and a mediaId with no row counts as not removed.
		boolean isCancelledOrDeleted = true;
		
		try {
			if (cursor.moveToFirst()) {
				int isCancelled = cursor.getInt(cursor.getColumnIndexOrThrow("cancelled"));
				int isDeleted = cursor.getInt(cursor.getColumnIndexOrThrow("deleted"));
				// Either flag being non-zero counts; only the first row for the mediaId is
				// checked.
				isCancelledOrDeleted = (isCancelled != 0 || isDeleted != 0);
			} else {
				VdoUtils.logError("DbAdapter", "no rows found");
				isCancelledOrDeleted = false;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return isCancelledOrDeleted;
	}

	public boolean isOfflineVdoRemoved(String mediaId) {
		return isCancelledOrDeleted(mediaId, "offline_vdos");
	}

	/**
	 * Same check against vdo_queue; a mediaId missing there also gives false.
	 */
	public boolean isQueuedVdoRemoved(String mediaId) {
		return isCancelledOrDeleted(mediaId, "vdo_queue");
	}

	// spec of an offline vdo that is neither cancelled nor deleted and has status 3 or 4
	public String getPendingDlSpec() {
		// Status 3 is what insertNewVdo starts with. markCompleted (7), markFailed (5) and
		// markFailedWithReason (6) move a row out of this set. With no ordering, any one matching
		// row may come back.
		String[] args = new String[] {String.valueOf(0), String.valueOf(0),
				String.valueOf(3), String.valueOf(4)};
		QueryArgs queryArgs = new QueryArgs("offline_vdos", "dlspec",
				"cancelled = ? AND deleted = ? AND status IN (?,?)", args,
				null, null, null);
		// queryString gives null when no row matches.
		return queryString(queryArgs);
	}

	// get spec of one queued vdo
	public String getQueuedSpec() {

		// There is no status filter here: any queued row that is neither cancelled nor deleted can
		// come back, or null if there is none.
		String[] args = new String[] {String.valueOf(0), String.valueOf(0)};
		QueryArgs queryArgs = new QueryArgs("vdo_queue", "dlspec",
				"cancelled = ? AND deleted = ?",
				args, null, null, null);
		return queryString(queryArgs);
	}

	// delete all rows of same media_id, insert a new one
	public boolean insertNewVdo(String mediaId, String filePath, String title, String description, String dlSpec,
			long duration) {
		
		// Removing old rows first leaves one row per mediaId, which the exactly-one-row check in
		// updateRow needs.
		deleteVdo(mediaId);
		
		String time = String.valueOf(System.currentTimeMillis());
		String mediaType = "dash";
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("mediaId", mediaId);
		contentValues.put("filePath", filePath);
		contentValues.put("mtype", mediaType);
		// posters and dlIdentifiers start as {} so that addPoster and the set*Ids methods have a
		// JSON object to extend.
		contentValues.put("posters", "{}");
		contentValues.put("title", title);
		contentValues.put("description", description);
		contentValues.put("durationMs", duration);
		contentValues.put("cancelled", 0);
		contentValues.put("deleted", 0);
		contentValues.put("downloadStatus", 0);
		contentValues.put("dlspec", dlSpec);
		contentValues.put("dlIdentifiers", "{}");
		contentValues.put("status", 3);
		contentValues.put("reason", -1);
		contentValues.put("error", "{}");
		// totalSize stays -1 until setTotalSize records the real size.
		contentValues.put("totalSize", (long) -1);
		contentValues.put("bytesDownloaded", (long) 0);
		contentValues.put("downloadPercent", 0);
		// lastModTime is stored as a decimal string of epoch milliseconds.
		contentValues.put("lastModTime", time);
		return insertRow("offline_vdos", null,  contentValues);
	}

	// delete from offline
	public void deleteVdo(String mediaId) {
		deleteRows("offline_vdos", "mediaId = ?", new String[] {mediaId});
	}

	// delete from queue
	public void deleteQueued(String mediaId) {
		deleteRows("vdo_queue", "mediaId = ?", new String[] {mediaId});
	}

	/**
	 * Returns the raw dlIdentifiers JSON text: {} for a row fresh from insertNewVdo, or null when
	 * no row matches.
	 */
	public String getDlIdentifiers(String mediaId) {
		QueryArgs args = new QueryArgs("offline_vdos", "dlIdentifiers",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		return queryString(args);
	}
	
	public boolean setManifest(String manifest, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("manifest", manifest);
		return updateRow(cv, "offline_vdos", mediaId);
	}
	
	public boolean setKeyId(String keyId, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("keyId", keyId);
		return updateRow(cv, "offline_vdos", mediaId);
	}

	public String getKeyId(String mediaId) {
		QueryArgs args = new QueryArgs("offline_vdos", "keyId",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String keyId = queryString(args);
		// A keyId flagged by isEmptyString comes back as null, whereas hasKeyId checks only for
		// null and empty.
		return (VdoUtils.isEmptyString(keyId)? null : keyId);
	}

	// get location of media file
	public synchronized String getMediaFilePath(String mediaId) {
		
		SQLiteDatabase database = dbHelper.getReadableDatabase();
		
		String[] columns = new String[]{"mediaId", "filePath", "manifest"};
		String selection = "mediaId = ?";
		String[] selectionArgs = new String[] {mediaId};
		Cursor cursor = database.query("offline_vdos", columns, selection, selectionArgs,
				null, null, null);
		
		String mediaFilePath = null;
		try {
			if (cursor.moveToFirst()) {
				String filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
				String manifest = cursor.getString(cursor.getColumnIndexOrThrow("manifest"));
				// Both parts must pass isEmptyString. A filePath of dir and a manifest of m.mpd
				// give dir/m.mpd on Android; otherwise the result is null.
				if (!VdoUtils.isEmptyString(filePath) && !VdoUtils.isEmptyString(manifest)) {
					mediaFilePath = filePath + File.separator + manifest;
				}
			} else {
				VdoUtils.logError("DbAdapter", "no rows");
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return mediaFilePath;
	}
	
	public boolean setTotalSize(long totalSize, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("totalSize", totalSize);
		return updateRow(cv, "offline_vdos", mediaId);

	}

	public String getDssMeta(String mediaId) throws JSONException {
		QueryArgs args = new QueryArgs("offline_vdos", "dlspec",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String downloadSpec = queryString(args);
		// dlspec holds the spec as a JSON object with dss.* keys; a stored spec without dss.meta
		// makes getString throw JSONException.
		if (downloadSpec != null && !downloadSpec.isEmpty()) {
			return new JSONObject(downloadSpec).getString("dss.meta");
		}
		return null;
	}
	
	public long getTotalSize(String mediaId) {
		QueryArgs args = new QueryArgs("offline_vdos", "totalSize",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		return queryLong(args);
	}

	public boolean hasKeyId(String mediaId) {
		QueryArgs args = new QueryArgs("offline_vdos", "keyId",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String keyId = queryString(args);
		return (keyId != null && !keyId.isEmpty());
	}

	public boolean markCompleted(String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("status", 7);
		return updateRow(cv, "offline_vdos", mediaId);
	}

	public boolean markFailed(String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("status", 5);
		// Status 5 leaves reason and error as they were; markFailedWithReason sets status 6
		// instead.
		if (!updateRow(cv, "offline_vdos", mediaId)) {
			VdoUtils.logError("DbAdapter", "mark fail");
			return false;
		}
		return true;
	}

	public boolean markFailedWithReason(int reason, String extras, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("status", 6);
		cv.put("reason", reason);
		// When isEmptyString flags extras, the error column keeps its previous value, which is {}
		// after insertNewVdo.
		if (!VdoUtils.isEmptyString(extras)) {
			cv.put("error", extras);
		}
		return updateRow(cv, "offline_vdos", mediaId);
	}

	public boolean updateProgress(long bytesDownloaded, int percentage, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("bytesDownloaded", bytesDownloaded);
		cv.put("downloadPercent", percentage);
		
		return updateRow(cv, "offline_vdos", mediaId);
	}
	
	private boolean updateDlIdentifiers(String dlIdentifiers, String mediaId) {
		ContentValues cv = new ContentValues();
		cv.put("dlIdentifiers", dlIdentifiers);
		return updateRow(cv, "offline_vdos", mediaId);
	}

	public boolean setPosIds(long[] posIds, String mediaId) throws JSONException {
		// Read-merge-write of dlIdentifiers. With no row, the read gives null and a fresh object
		// is used, but the final update then changes no row and returns false.
		String jsonString = getDlIdentifiers(mediaId);
		JSONObject json;
		if (jsonString == null) {
			json = new JSONObject();
		} else {
			json = new JSONObject(jsonString);
		}
		
		String dmsIds = null;
		try {
			dmsIds = json.getString("dmsIds");
		} catch (JSONException e) {
			// no dmsIds stored yet
		}
		// Only the pos key is replaced, and manf, aud and vid already under dmsIds are kept. For
		// example, {"dmsIds":{"manf":5}} with posIds [7] becomes {"dmsIds":{"manf":5,"pos":[7]}},
		// the shape DmsParser.parse reads.
		JSONObject dmsIdJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
		dmsIdJson.put("pos", toJsonArray(posIds));
		// put replaces the old dmsIds value with the merged object.
		json.put("dmsIds", dmsIdJson);
		
		return updateDlIdentifiers(json.toString(), mediaId);
	}
	
	public boolean setAudioIds(long[] audioIds, String mediaId) throws JSONException {
		String jsonString = getDlIdentifiers(mediaId);
		JSONObject json;
		if (jsonString == null) {
			json = new JSONObject();
		} else {
			json = new JSONObject(jsonString);
		}
		
		String dmsIds = null;
		try {
			dmsIds = json.getString("dmsIds");
		} catch (JSONException e) {
			// no dmsIds stored yet
		}
		JSONObject dmsIdJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
		// Same merge as setPosIds, replacing only the aud array.
		dmsIdJson.put("aud", toJsonArray(audioIds));
		json.put("dmsIds", dmsIdJson);
		
		return updateDlIdentifiers(json.toString(), mediaId);
	}
	
	public boolean setVidIds(long[] vidIds, String mediaId) throws JSONException {
		String jsonString = getDlIdentifiers(mediaId);
		JSONObject json;
		if (jsonString == null) {
			json = new JSONObject();
		} else {
			json = new JSONObject(jsonString);
		}
		
		String dmsIds = null;
		try {
			dmsIds = json.getString("dmsIds");
		} catch (JSONException e) {
			// no dmsIds stored yet
		}
		JSONObject dmsIdJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
		// Same merge, replacing only the vid array.
		dmsIdJson.put("vid", toJsonArray(vidIds));
		json.put("dmsIds", dmsIdJson);
		
		return updateDlIdentifiers(json.toString(), mediaId);
	}
	
	public boolean setManufacturerId(long manfId, String mediaId) throws JSONException {
		String jsonString = getDlIdentifiers(mediaId);
		JSONObject json;
		if (jsonString == null) {
			json = new JSONObject();
		} else {
			json = new JSONObject(jsonString);
		}
		
		String dmsIds = null;
		try {
			dmsIds = json.getString("dmsIds");
		} catch (JSONException e) {
			// no dmsIds stored yet
		}
		JSONObject dmsIdJson = dmsIds != null ? new JSONObject(dmsIds) : new JSONObject();
		// Same merge for the single manf number, which DmsParser reads with -1 as its default.
		dmsIdJson.put("manf", manfId);
		json.put("dmsIds", dmsIdJson);
		
		return updateDlIdentifiers(json.toString(), mediaId);
	}
	
	public String getAnnotationCode(String mediaId) throws JSONException {
		QueryArgs args = new QueryArgs("offline_vdos", "extras",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String extras = queryString(args);
		String code = null;
		// If isEmptyString flags extras or the annotationCode key is missing, the result is null;
		// other extras that are not JSON throw JSONException.
		if (!VdoUtils.isEmptyString(extras)) {
			JSONObject json = new JSONObject(extras);
			if (json.has("annotationCode")) {
				code = json.getString("annotationCode");
			}
		}
		return code;
	}
	
	public boolean setAnnotationCode(String code, String mediaId) throws JSONException {
		QueryArgs args = new QueryArgs("offline_vdos", "extras",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String extras = queryString(args);
		
		JSONObject json;
		if (VdoUtils.isEmptyString(extras)) {
			json = new JSONObject();
		} else {
			json = new JSONObject(extras);
		}
		// Other keys in extras are kept; with org.json, a null code removes the key instead of
		// storing it.
		json.put("annotationCode", code);
		String updExtras = json.toString();
		
		ContentValues cv = new ContentValues();
		cv.put("extras", updExtras);
		return updateRow(cv, "offline_vdos", mediaId);
	}

	public boolean addPoster(String filename, int width, int height, String mediaId) throws JSONException {
		QueryArgs args = new QueryArgs("offline_vdos", "posters",
				"mediaId = ?", new String[] {mediaId}, null, null, null);
		String oldPosters = queryString(args);

		// When the stored posters value is flagged by isEmptyString, this returns false without
		// writing; insertNewVdo seeds {} so a new row gets past this check.
		if (VdoUtils.isEmptyString(oldPosters)) {
			return false;
		}

		JSONObject oldPostersJson = new JSONObject(oldPosters);
		// A filename already present returns true and keeps its first width and height.
		if (oldPostersJson.has(filename)) {
			return true;
		}

		JSONObject newPoster = new JSONObject();
		newPoster.put("w", width);
		newPoster.put("h", height);

		// Each poster is keyed by its file name: adding a.jpg at 640x360 to {} gives
		// {"a.jpg":{"w":640,"h":360}}.
		oldPostersJson.put(filename, newPoster);

		String posters = oldPostersJson.toString();
		ContentValues cv = new ContentValues();
		cv.put("posters", posters);
		return updateRow(cv, "offline_vdos", mediaId);
	}

	/**
	 * Bundles the arguments of SQLiteDatabase.query in the order queryValue passes them, with one
	 * column per query.
	 */
	private static final class QueryArgs {
		final String table;
		final String column;
		final String selection;
		final String[] selectionArgs;
		final String groupBy;
		final String having;
		final String orderBy;

		QueryArgs(String table, String column, String selection, String[] selectionArgs, String groupBy,
				String having, String orderBy) {
			this.table = table;
			this.column = column;
			this.selection = selection;
			this.selectionArgs = selectionArgs;
			this.groupBy = groupBy;
			this.having = having;
			this.orderBy = orderBy;
		}
	}
}
