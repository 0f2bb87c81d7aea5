/*
 * Persists download records in an SQLite table whose delete and update calls all select rows by
 * the did string. Every field, sizes and state included, is stored as text. A new row starts with
 * a downloaded size of 0 and is then changed one field at a time through updateDownloadSize and
 * updateDownloadState. The ADD_DOWNLOAD_* constants are result codes for adding a download, and
 * AppDownloadListModel.addDownload returns some of them.
 */
package com.obtenia.appspeed.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AppDownloadDBModel extends SQLiteOpenHelper
{	
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_URL = "url";
	public static final String FIELD_DID = "did";
	public static final String FIELD_STATE = "state";
	public static final String FIELD_ICON = "icon";
	public static final String FIELD_SAVEPATH = "savepath";
	public static final String FIELD_FILESIZE = "filesize";
	public static final String FIELD_DFILESIZE = "dfilesize";
	
	public static final int ADD_DOWNLOAD_SUCC = 0;
	public static final int ADD_DOWNLOAD_ERROR = 1;
	public static final int ADD_DOWNLOAD_ED = 2;
	public static final int ADD_DOWNLOAD_NOSDCARD = 3;
	public static final int ADD_DOWNLOAD_NOMEMORY = 4;
	
	private static final String DATABASE_NAME = "download_app_db";
	private static final String TABLE_NAME = "download_app_table";
	private static final int DATABASE_VERSION = 1;

	public AppDownloadDBModel(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	/**
	 * Removes every row but keeps the table.
	 */
	public void deleteData()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		db.delete(TABLE_NAME, null, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column order is id, url, did, state, icon, savepath, filesize, dfilesize, name;
		// AppDownloadListModel.initData reads positions 0 to 8 in this order, so reordering here
		// breaks it.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + FIELD_ID + " INTEGER primary key autoincrement, " + FIELD_URL + " VARCHAR, " + FIELD_DID + " VARCHAR, " + FIELD_STATE + " VARCHAR, " + FIELD_ICON + " VARCHAR, " + FIELD_SAVEPATH + " VARCHAR, " + FIELD_FILESIZE + " VARCHAR, " + FIELD_DFILESIZE + " VARCHAR, " + FIELD_NAME + " VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// A version change drops all download records instead of migrating them.
		String sql = "DROP TABLE IF EXISTS " + TABLE_NAME;
		db.execSQL(sql);
		onCreate(db);
	}
	
	public Cursor select()
	{
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
		return cursor;
	}
	
	public long insert(String url, String did, String state, String icon, String savepath, String filesize, String name)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_URL, url);
		cv.put(FIELD_DID, did);
		// State is stored as text; AppDownloadListModel.initData treats "1" as finished and any
		// other value as unfinished.
		cv.put(FIELD_STATE, state);
		cv.put(FIELD_ICON, icon);
		cv.put(FIELD_SAVEPATH, savepath);
		cv.put(FIELD_FILESIZE, filesize);
		// A new record always starts with no bytes downloaded, whatever the caller passes.
		cv.put(FIELD_DFILESIZE, "0");
		cv.put(FIELD_NAME, name);
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}
	
	public void delete(String did)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// All rows with that did are deleted, since did has no unique constraint.
		String where = FIELD_DID + " = ?";
		String[] whereValue = { did };
		db.delete(TABLE_NAME, where, whereValue);
	}

	public int updateDownloadSize(String did, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_DID + " = ?";
		String[] whereValue = { did };
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_DFILESIZE, value);
		return db.update(TABLE_NAME, cv, where, whereValue);
	}
	
	public int updateDownloadState(String did, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_DID + " = ?";
		String[] whereValue = { did };
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_STATE, value);
		return db.update(TABLE_NAME, cv, where, whereValue);
	}
	
	//关闭数据库
	@Override
	public void close()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
	
	public static void deleteDBDataEx(Context context, String id)
	{
		AppDownloadDBModel db = new AppDownloadDBModel(context);
		db.delete(id);
		db.close();
	}
}
