/*
 * Stores name/value string pairs in one SQLite table. The static helpers each open the helper, do
 * one operation and close it. saveDBData updates rows with that name and inserts a row only when
 * none changed, so it acts as an upsert. getDBData scans all rows for the first matching name and
 * returns its value, or an empty string when none matches. A version change drops the table, and
 * every stored pair is lost.
 */
package com.obtenia.appspeed.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtenia.base.utils.StringUtils;

public class AppDBModel extends SQLiteOpenHelper
{	
	public static final String FIELD_ID = "id";
	public static final String FIELD_NAME = "name";
	public static final String FIELD_VALUE = "value";
	
	private static final String DATABASE_NAME = "speed_app_db";
	private static final String TABLE_NAME = "app_table";
	private static final int DATABASE_VERSION = 1;

	public AppDBModel(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Columns are id, name, value in that order; getDBData relies on this when it reads
		// columns 1 and 2 by position.
		String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + FIELD_ID + " INTEGER primary key autoincrement, " + FIELD_NAME + " VARCHAR, " + FIELD_VALUE + " VARCHAR)";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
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
	
	public long insert(String name, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_NAME, name);
		cv.put(FIELD_VALUE, value);
		long row = db.insert(TABLE_NAME, null, cv);
		return row;
	}
	
	public void delete(String name)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Every row with that name is deleted; the name column has no unique constraint.
		String where = FIELD_NAME + " = ?";
		String[] whereValue = { name };
		db.delete(TABLE_NAME, where, whereValue);
	}

	public int update(String name, String value)
	{
		SQLiteDatabase db = this.getWritableDatabase();
		String where = FIELD_NAME + " = ?";
		String[] whereValue = { name };
		
		ContentValues cv = new ContentValues();
		cv.put(FIELD_VALUE, value);
		return db.update(TABLE_NAME, cv, where, whereValue);
	}
	
	//关闭数据库
	@Override
	public void close()
	{
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
	
	public static void delDBData(Context context, String name)
	{
		if(!StringUtils.isEmpty(name))
		{
			AppDBModel db = new AppDBModel(context);
			db.delete(name);
			db.close();
		}
	}
	
	public static void saveDBData(Context context, String name, String value)
	{
		if(!StringUtils.isEmpty(name) && !StringUtils.isEmpty(value))
		{
			AppDBModel db = new AppDBModel(context);
			int change = db.update(name, value);
			// Zero rows changed means no row had that name, so the pair is inserted; if several
			// rows share the name, all of them are updated.
			if(change == 0)
			{
				db.insert(name, value);
			}
			
			db.close();
		}
	}
	
	public static String getDBData(Context context, String name)
	{
		String value = "";
		AppDBModel db = new AppDBModel(context);
		Cursor myCursor = db.select();
		if(myCursor != null)
		{
		    if (myCursor.moveToFirst())
		    {
		        do 
		        {
		        	// Column 1 is name and column 2 is value, following onCreate's order; a null
		        	// name throws NullPointerException here.
		        	if(name.equals(myCursor.getString(1)))
		        	{
		        		value = myCursor.getString(2);
		        		break;
		        	}
		        } 
		        while (myCursor.moveToNext());
		    }
		    
		    myCursor.close();
		  }
		  
		db.close();
		return value;
	}
}
