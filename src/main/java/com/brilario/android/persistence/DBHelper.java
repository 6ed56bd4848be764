/*
 * Ships a prebuilt SQLite database inside the app assets and opens it from a fixed path.
 * createDataBase first tries to open the file read-only. If that fails, it calls
 * getReadableDatabase so that the helper creates the databases directory and a file, and then
 * overwrites that file with the asset. getDb opens one read-write handle with foreign keys
 * enforced, keeps it and reopens it once closed; close shuts that handle and then the helper's
 * own. onCreate and onUpgrade only print a line, so the whole schema comes from the copied asset.
 */
package com.brilario.android.persistence;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHelper extends SQLiteOpenHelper {

	private final Context myContext;
	private String path;
	
	public DBHelper(Context context) {
		// Version 1 is passed to the helper; onUpgrade changes nothing, so a new schema arrives
		// only through a new asset file.
		super(context, DB_NAME, null, 1);
		myContext = context;
		path = DB_PATH + DB_NAME;
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();

		if (!dbExist) {
			this.getReadableDatabase();
			try {
				// If the copy fails, the empty file is removed and the IOException passes to the caller.
				copyDataBase();
			} catch (IOException e) {
				new File(path).delete();
				throw e;
			}
		}
	}
	/**
	 * Returns true only when the file at path opens read-only; a missing or unreadable file raises
	 * SQLiteException, which leaves tempDB null and yields false.
	 */
	private boolean checkDataBase() {
		SQLiteDatabase tempDB = null;
		try {
			tempDB = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}
		if (tempDB != null)
			tempDB.close();
		return tempDB != null ? true : false;
	}
	/**
	 * Streams the asset of the same name over the database file in 1 KB chunks, stopping when read
	 * returns 0 or -1. The inner finally closes the output even if a write fails, and the outer
	 * one closes the input.
	 */
	private void copyDataBase() throws IOException {
		InputStream myInput = myContext.getAssets().open(DB_NAME);
		try {
			OutputStream myOutput = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[1024];
				int length;
				while ((length = myInput.read(buffer)) > 0) {
					myOutput.write(buffer, 0, length);
				}
			} finally {
				// Close the streams
				myOutput.close();
			}
		} finally {
			myInput.close();
		}
	}
	public void openDataBase() throws SQLException {
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("PRAGMA foreign_keys = ON;");
	}

	@Override
	public void close() {
		if(db != null)
			db.close();
		super.close();
	}
 
	private SQLiteDatabase db;
	/**
	 * Callers should use this instead of the field, since it reopens the handle after close.
	 */
	public SQLiteDatabase getDb() {
		if(db == null || !db.isOpen())
			openDataBase();
		return db;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("-------------------------onCreate DB----------------------------");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("------------------------------------onUpgrade DB from "+oldVersion+" to "+newVersion+"---------------------");
	}
	private static final String DB_NAME = "mt.sqlite";
	private static final String DB_PATH = "/data/data/com.brilario.mt/databases/";
}
