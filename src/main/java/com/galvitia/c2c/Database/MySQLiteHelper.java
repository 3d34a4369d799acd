/*
 * Keeps one local SQLite database with a single image table (folder name, image name, position,
 * blob) and wraps the usual execute, insert, update, query and delete calls on it. The constructor
 * opens a writable handle, keeps it in db and makes sure the table exists. Write and delete
 * methods use that stored handle, while most read methods fetch a readable database from the
 * helper on each call. Query helpers build WHERE clauses by joining strings, with text values
 * wrapped in double quotes. Callers receive open Cursors and must close them.
 */
package com.galvitia.c2c.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

// SQLite Database
public class MySQLiteHelper extends SQLiteOpenHelper {
	
	// database info
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "DefectImage.db";
	
	// table name
	public static final String db_Img = "t_Img";
	
	/**
	 * Writable handle set in the constructor and shared by every method that writes, drops or runs
	 * raw SQL.
	 */
	private SQLiteDatabase db;
	
    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        // Opening the database here runs onCreate on first use, or onUpgrade when the stored
        // version is older, before createDB below.
        this.db = this.getWritableDatabase();
        
        // CREATE TABLE IF NOT EXISTS makes this a no-op when t_Img exists, and it recreates the
        // table on the next construction after clearAllDatabase dropped it.
        createDB(this.db);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    	createDB(db);
    }
    
    /*
     * DANGER! Clear all data from local database.
     */
    public void clearAllDatabase() {
    	if (db != null) {
    		// Drops the table itself, not just its rows, so reads and writes on t_Img fail until
    		// createDB runs again.
    		db.execSQL("DROP TABLE IF EXISTS " + db_Img + ";");  
    	}
    }
    
	/**
	 * AUTOINCREMENT on p_id means ids of deleted rows are not handed out again.
	 */
	public void createDB(SQLiteDatabase db) {
    	// create table for Image
    	db.execSQL("CREATE TABLE IF NOT EXISTS t_Img (" +
                "p_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "folder_name TEXT, " +
                "image_name TEXT, " +
                "position INTEGER, " +
                "ImageData BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w("SQL", "Upgrading database from version " + oldVersion + " to "
                + newVersion + ", which will destroy all old data");
        
        // Runs only when DATABASE_VERSION is raised above the stored version, e.g. 1 to 2, and
        // leaves an empty t_Img.
        db.execSQL("DROP TABLE IF EXISTS " + db_Img + ";");  

        onCreate(db);
    }
    
    /*
     * SQL Script Section
     * executeSQL for excuting sql query
     * insert for insert data to database
     * update for update data to database
     * readDB for get data from database
     * deleteAll & deleteDBwhere for delete data in database
     * */
    
    public void executeSQL(String query){
    	db.execSQL(query);
    }
    
    public long insert(String tableName, ContentValues Values) {
        // Returns the new row id, or -1 if the insert failed.
        return db.insert(tableName, null, Values);
    }
    
    public boolean update(String tableName, ContentValues Values, String strWhere) { 
		// No where arguments are bound, so strWhere must be a complete clause; a null strWhere
		// updates every row.
		long ret = db.update(tableName, Values, strWhere, null);  
	
		// False when no row matched, e.g. a where clause selecting nothing.
		return ret > 0;
	}
    
    // Get Cursor from database
    public Cursor readDB(String tname) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.rawQuery("SELECT * FROM " + tname + ";", null);
    	return cr;
    }
    
    public Cursor readDBorder(String tname, String field) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.rawQuery("SELECT * FROM " + tname + " ORDER BY " + field + ";", null);
    	return cr;
    }
    
    public Cursor readDBwhereOrder(String tname, String field, String field2, String order) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	// For ("t_Img", "folder_name", "A", "position") this runs SELECT * FROM t_Img WHERE
    	// folder_name="A" ORDER BY position;
    	Cursor cr  = db.rawQuery("SELECT * FROM " + tname + " WHERE " + field + "=\"" + field2 + "\" ORDER BY "+order+";", null);
    	return cr;
    }
    
    public Cursor readDBwhere(String tname, String field, String vaule) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.query(tname, null, field + "=\"" + vaule + "\"", null, null, null, null);
    	return cr;
    }
    
    public Cursor readDBwhere(String tname, String field, String vaule, int p) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	// LIMIT p,1 skips p matches and returns the next one, so p=0 gives the first match and p=2
    	// the third; the cursor is empty when fewer than p+1 rows match.
    	Cursor cr  = db.query(tname, null, field + "=\"" + vaule + "\" LIMIT " + p + ",1", null, null, null, null);
    	return cr;
    }
    
    public Cursor readDBwhere(String tname, String field, String vaule, String field2, int vaule2) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	// At most one row, where the text field matches and field2 equals the unquoted integer.
    	Cursor cr  = db.query(tname, null, field + "=\"" + vaule + "\" AND " + field2 + "=" + vaule2 + " LIMIT 1", null, null, null, null);
    	return cr;
    }
    
    public Cursor readDBwhere(String tname, String field, String vaule, String field2, String vaule2) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.query(tname, null, field + "=\"" + vaule + "\" AND " + field2 + "=\"" + vaule2 + "\" LIMIT 1", null, null, null, null);
    	return cr;
    }
    
    public Cursor readDBwhere(String tname, String field, int v) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.query(tname, null, field + "=\"" + v + "\"", null, null, null, null);
    	return cr;
    }
    
    public Cursor readDBclick(String tname, int position) {
    	SQLiteDatabase db = this.getReadableDatabase();
    	Cursor cr  = db.rawQuery("SELECT * FROM " + tname + " WHERE Position= \"" + position + "\";", null);
    	return cr;
    }    
    
    public void deleteAll(String tableName) {
        // An empty where clause removes every row but keeps the table.
        db.delete(tableName, "", null);
    }
    
    public void deleteDBwhere(String tableName, String field, String vaule) {
        db.delete(tableName, field + "=\"" + vaule + "\";", null);
    }
    
    public void deleteDBwhere(String tableName, String field, String vaule, String field2, String vaule2) {
        db.delete(tableName, field + "=\"" + vaule + "\" AND " + field2 + "=\"" + vaule2 + "\";", null);
    }
    
    
    public void runQuery(String sql){
    	db.execSQL(sql);
    }
    
    public Cursor readQuery(String sql){
    	return db.rawQuery(sql, null);
    }
    
    public void deleteDBwhere(String tableName, String field, int vaule) {
        db.delete(tableName, field + "=" + vaule + ";", null);
    }
    
    public void dropTable(String tableName){
    	// Without IF EXISTS, this throws an SQLException when the table is missing.
    	db.execSQL("DROP TABLE " + tableName + ";");
    }
    
    /*
     * Get Data
     * getLastestSplashID returns the latest SplashID stored in the local database, or 0 if none
     * */
	public int getLastestSplashID(){
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cr  = null;
		try{
			// Returns SplashID from the first row; an empty result gives 0, and so does any
			// exception, e.g. when t_SplashID is absent (createDB makes only t_Img).
			cr = db.rawQuery(
				"SELECT " + "SplashID" + " FROM " + "t_SplashID" + " ORDER BY " + "sSplashID" + " DESC;", null);
			if(cr.getCount() >= 1){
				cr.moveToFirst();
				return cr.getInt(cr.getColumnIndex("SplashID"));
			}else{
				return 0;
			}
		}catch(Exception ex){
			return 0;
		}finally{
			// Runs on every path, including both early returns, so the cursor is always closed.
			if(cr != null){
				cr.close();
			}
		}
    }
	
	
}
