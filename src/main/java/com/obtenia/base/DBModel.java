/*
 * Stores name/value string pairs in one SQLite table. The static helpers open a helper, do a
 * single read or upsert, then close it. saveDBData updates rows matching the name and inserts only
 * when no row changed. getDBData scans all rows for the first matching name. Raising the schema
 * version drops and recreates the table, losing stored pairs.
 */
package com.obtenia.base;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obtenia.base.utils.StringUtils;

public class DBModel extends SQLiteOpenHelper {

    //数据表名
    private static final String TABLE_NAME = "system_table";     
    //数据库名
    private static final String DATABASE_NAME = "speed_db";     
    //版本
    private static final int DATABASE_VERSION = 1;
    
    public static final String FIELD_ID = "id";
    public static final String FIELD_NAME = "name";
    public static final String FIELD_VALUE = "value";
    
    
    //构造
    public DBModel(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    
    //建立数据表
    public void onCreate(SQLiteDatabase db) {
        // Columns are id, name, value in that order; getDBData reads positions 1 and 2, so this
        // order must stay. name has no unique constraint, so direct inserts can add duplicates.
        String sql = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" (id INTEGER primary key autoincrement, name VARCHAR, value VARCHAR)";
        db.execSQL(sql);
    }    
    
    //修改数据库版本
    @Override    
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	// Stored data is discarded on any version change, then the table is rebuilt.
    	String sql = "DROP TABLE IF EXISTS "+TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }
      
    
    //查询
    public Cursor select(){
         SQLiteDatabase db = this.getReadableDatabase();
         Cursor cursor = db.query(TABLE_NAME, null, null, null, null, null, null);
         return cursor;
    }
    
    //插入
    public long insert(String spname, String spvalue){
    	    SQLiteDatabase db = this.getWritableDatabase();  
    	    ContentValues cv = new ContentValues();  
    	    cv.put(FIELD_NAME, spname);
    	    cv.put(FIELD_VALUE, spvalue);
    	    // SQLiteDatabase.insert returns the new row id, or -1 on error.
    	    long row = db.insert(TABLE_NAME, null, cv); 
    	    return row;
    }
    
    //删除
    public void delete(String spname){  
        SQLiteDatabase db = this.getWritableDatabase();   
         String where = FIELD_NAME + " = ?";   
         String[] whereValue ={ spname };   
        // Removes every row whose name matches, not just one.
        db.delete(TABLE_NAME, where, whereValue);   
    }   
    
    //修改
    public int  update(String yid,String yvalue){
    	 SQLiteDatabase db = this.getWritableDatabase();      
         String where = FIELD_NAME + " = ?";
         String[] whereValue ={yid};     
         ContentValues cv = new ContentValues();       
         cv.put(FIELD_VALUE,yvalue);
          
         return db.update(TABLE_NAME,cv,where,whereValue);  
    }

    //关闭数据库
	public void close() {
		// Opens the writable database if needed and then closes it.
		SQLiteDatabase db = this.getWritableDatabase();
		db.close();
	}
    	
	/***************************** 静态属性存储 DB AREA *****************************************************************************/
	//保存数据到DB
	public static void saveDBData(Context ctx,String spname, String spvalue){
		
		// If either the name or the value is empty, nothing is saved.
		if (!StringUtils.isEmpty(spname) && !StringUtils.isEmpty(spvalue)) {
			DBModel mDBClient = new DBModel(ctx);
			// Zero updated rows means the name is absent, so a new row is inserted. Otherwise
			// every matching row gets the new value.
			if (0 == mDBClient.update(spname, spvalue)) {
				mDBClient.insert(spname, spvalue);
			}	
			mDBClient.close();
		}
	}
	
	//从DB获取
	public static String getDBData(Context ctx,String spname){
		
		String ret = "";
		
		DBModel mDBClient = new DBModel(ctx);
		Cursor myCursor = mDBClient.select();
		
		if(myCursor != null){
			// 如果结果非空移动到第一个位置
			if (myCursor.moveToFirst()) {
				while (true) {
					// A null spname throws here; a null stored name just fails the comparison.
					if (spname.equals(myCursor.getString(1))){
						ret=myCursor.getString(2);
						break;
					}
					// Stops after the last row, so a missing name returns "".
					if (!myCursor.moveToNext()) {
						break;
					}
				}
			}
			myCursor.close();
		}
		
		mDBClient.close();
		
		return ret;

	}

}
