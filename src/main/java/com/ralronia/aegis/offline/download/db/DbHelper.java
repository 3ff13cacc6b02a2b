/*
 * Opens offline_vdos.db at schema version 1 and, the first time the file is created, makes two
 * tables keyed by mediaId: one row of download state and media details per item, and one row per
 * queued download spec. Both tables carry cancelled and deleted flags.
 */
package com.ralronia.aegis.offline.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The offline store: "offline_vdos" (one row per downloaded media) and "vdo_queue" (queued
 * download specs), both keyed by mediaId. Read and written by OfflineDbAdapter.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "offline_vdos.db";
	/**
	 * Raising this number makes the next open call onUpgrade with the old and new numbers.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Only mediaId is constrained. Inserting an existing mediaId fails unless the caller replaces
	 * the row, and a row inserted without cancelled or deleted gets 0 in each.
	 */
	private static final String CREATE_OFFLINE_VDOS = "CREATE TABLE offline_vdos ("
			+ "mediaId TEXT PRIMARY KEY, "
			+ "filePath TEXT, "
			+ "manifest TEXT, "
			+ "mtype TEXT, "
			+ "posters TEXT, "
			+ "title TEXT, "
			+ "description TEXT, "
			+ "durationMs INTEGER, "
			+ "cancelled INTEGER DEFAULT 0, "
			+ "deleted INTEGER DEFAULT 0, "
			+ "downloadStatus INTEGER, "
			+ "dlspec TEXT, "
			+ "dlIdentifiers TEXT, "
			+ "status INTEGER, "
			+ "reason INTEGER, "
			+ "error TEXT, "
			+ "totalSize INTEGER, "
			+ "bytesDownloaded INTEGER, "
			+ "downloadPercent INTEGER, "
			+ "lastModTime TEXT, "
			+ "keyId TEXT, "
			+ "extras TEXT)";

	private static final String CREATE_VDO_QUEUE = "CREATE TABLE vdo_queue ("
			+ "mediaId TEXT PRIMARY KEY, "
			+ "dlspec TEXT, "
			+ "cancelled INTEGER DEFAULT 0, "
			+ "deleted INTEGER DEFAULT 0)";

	public DbHelper(Context context) {
		// A null cursor factory gives the default cursors.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only while the file is being created, so a database that already exists at version
		// 1 never runs these statements again.
		db.execSQL(CREATE_OFFLINE_VDOS);
		db.execSQL(CREATE_VDO_QUEUE);
	}

	/**
	 * With no statements here, a later version number would leave existing tables with this
	 * schema.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// only version 1 exists so far
	}
}
