/*
 * Keeps notification records and a user/schema row in a local SQLite database through one shared
 * SQLiteOpenHelper. onCreate builds both tables, and several methods also probe with isTableExists
 * and create the table before using it. A notification row is inserted or updated, then found by
 * its Time value to return its autoincrement id, which UpdateReadState and getNotificationData
 * take as their key. The data methods catch their errors and return an empty string or false, or
 * have no effect, instead of throwing.
 */
package com.renvovia.plugins.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {
	private static Context context;
	/**
	 * The single helper, created on the first getInstance call with that call's context; later
	 * contexts do not replace it.
	 */
	private static Database db;
	private  static String TAG="DataBase";
	private static String DATABASE_NAME = "TradeDesk.db";
	/**
	 * Column suffix that ends in a comma and space, so every use must be followed by another
	 * column, as in "User_Id text not null default '', Time ...".
	 */
	private static String stringDefaultProperty=" text not null default '', ";

	private static final String TRADEDESK_USER_DATA_TABLE = "TardeDesk_User_Table";
	private static final String ID ="id";
	private static final String  USERID="User_Id";
	private static final String  SCHEMANAME="schemaname";

	//To store notification Data in SQLite
	private static final String TRADEDESK_NOTIFICATON_TABLE = "TardeDesk_Notification_Table";
	private static final String TIME_STAMP="Time";
	private static final String NOTIFICATION_ID="Notification_id";
	private static final String NOTIFICATION_JSON_DATA="Notification_Json_Data";
	private static final String READ_STATUS="read_status";
	private static final String IS_SYNC="Is_Sync";
	/**
	 * SQLiteOpenHelper calls onUpgrade only when this number is higher than the version stored in
	 * the database file.
	 */
	private static final int DATABASE_VERSION = 1;
	/**
	 * Notification table: an autoincrement id, six text columns that default to '' and are never
	 * null, and an integer Is_Sync flag that defaults to 0.
	 */
	private static String TABLE_NOTIFICATION_SQL="create table "+TRADEDESK_NOTIFICATON_TABLE+" ("+ID+" integer primary key autoincrement, "+USERID+stringDefaultProperty +TIME_STAMP+stringDefaultProperty+NOTIFICATION_ID+stringDefaultProperty +READ_STATUS+stringDefaultProperty+SCHEMANAME+stringDefaultProperty+NOTIFICATION_JSON_DATA+stringDefaultProperty+IS_SYNC+ " integer not null default 0);";
	/**
	 * User table: an autoincrement id, a User_Id text column defaulting to '', and a schemaname
	 * column that may be NULL.
	 */
	private static String TABLE_USERID_SQL="create table "+TRADEDESK_USER_DATA_TABLE+" ("+ID+" integer primary key autoincrement, "+USERID+stringDefaultProperty+SCHEMANAME+" text );";
	private Database(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Creates the helper lazily; the first caller's context is the one passed to SQLiteOpenHelper.
	 */
	public static Database getInstance(Context context) {
		Database.context = context;
		if (db == null) {
			db = new Database(context);
		}
		return db;
	}

	/**
	 * Runs once, when the database file is first created, and builds both tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(TABLE_NOTIFICATION_SQL);
		db.execSQL(TABLE_USERID_SQL);


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	/**
	 * Any failure, such as the table already existing, is printed and ignored.
	 */
	private void createTable(String tablesql) {
		try {
			Log.i(TAG, "tablesql  " + tablesql);
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(tablesql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	/**
	 * Probes by selecting from the table; any exception, not only a missing table, reads as "does
	 * not exist".
	 */
	private boolean isTableExists(String table) {
		boolean isTableExist = false;
		try {
			String sql = "Select * from " + table;
			Cursor cursor = this.getReadableDatabase().rawQuery(sql, null);
			cursor.moveToFirst();
			cursor.close();
			isTableExist = true;
		} catch (Exception ex) {
			Log.i(TAG, "Exception :: isTableExists :: " + ex.getMessage());
		}


		return isTableExist;
	}

	/**
	 * Inserts a row with Is_Sync set to 0 and returns its id as a string, or "" on failure.
	 */
	public String storeNotification(NotificationModel notificationModel){
		String Ntr_ID="";
		boolean isTableExist=isTableExists(TRADEDESK_NOTIFICATON_TABLE);
		if (!isTableExist) {
			createTable(TABLE_NOTIFICATION_SQL);
		}
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(USERID, notificationModel.getUserId());
			values.put(TIME_STAMP,notificationModel.getTime());
			values.put(NOTIFICATION_ID,notificationModel.getNotification_id());
			values.put(READ_STATUS,notificationModel.getRead_status());
			values.put(SCHEMANAME,notificationModel.getSchemaname());
			values.put(NOTIFICATION_JSON_DATA,notificationModel.getNotificationData());
			values.put(IS_SYNC,0);
			db.insert(TRADEDESK_NOTIFICATON_TABLE, null, values);
			// The id is found by matching Time, so it belongs to the new row only when no earlier
			// row has the same Time.
			Ntr_ID=notificationIdReturn(notificationModel.getTime());

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Ntr_ID;

	}

    /**
     * Rewrites every column of the rows whose Notification_id matches and resets Is_Sync to 0. If
     * no row matches, nothing changes, but an id is still looked up by Time.
     */
    public String updateNotification(NotificationModel notificationModel){
        String Ntr_ID="";
        boolean isTableExist=isTableExists(TRADEDESK_NOTIFICATON_TABLE);
        if (!isTableExist) {
            createTable(TABLE_NOTIFICATION_SQL);
        }
        try {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(USERID, notificationModel.getUserId());
            values.put(TIME_STAMP,notificationModel.getTime());
            values.put(NOTIFICATION_ID,notificationModel.getNotification_id());
            values.put(READ_STATUS,notificationModel.getRead_status());
            values.put(SCHEMANAME,notificationModel.getSchemaname());
            values.put(NOTIFICATION_JSON_DATA,notificationModel.getNotificationData());
            values.put(IS_SYNC,0);
            db.update(TRADEDESK_NOTIFICATON_TABLE, values, NOTIFICATION_ID+"=?", new String[]{String.valueOf(notificationModel.getNotification_id())});
            Ntr_ID=notificationIdReturn(notificationModel.getTime());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Ntr_ID;

    }

	/**
	 * The key is the autoincrement id returned by storeNotification, not Notification_id.
	 */
	public void UpdateReadState(String ns_id){
		boolean isTableExist=isTableExists(TRADEDESK_NOTIFICATON_TABLE);
		if (!isTableExist) {
			createTable(TABLE_NOTIFICATION_SQL);
		}
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="UPDATE "+TRADEDESK_NOTIFICATON_TABLE+" SET "+READ_STATUS+
					"= 'read' WHERE "+ID+"= ?";
			db.execSQL(sql, new Object[]{String.valueOf(ns_id)});
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * moveToNext on a fresh cursor moves to the first row, so the id of the first match is
	 * returned, or "" when no row matches.
	 */
	public String notificationIdReturn(String time){
		String Ntr_ID="";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="select id from "+TRADEDESK_NOTIFICATON_TABLE+" where "+TIME_STAMP+"=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(time)});
			cursor.moveToNext();
			if(cursor.getCount()>0){
				Ntr_ID=cursor.getString(0);

			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Ntr_ID;

	}

	/**
	 * True when at least one row matches all three values; a query error also yields false.
	 */
	public boolean checkIfExist(String user_id,String notification_id,String schemaname){
		boolean exists;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="select User_Id from "+TRADEDESK_NOTIFICATON_TABLE+" where "+USERID+"=? and "+ NOTIFICATION_ID+"=? and "+SCHEMANAME+"=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(notification_id), String.valueOf(schemaname)});
			cursor.moveToNext();
			if(cursor.getCount()>0){
				exists=true;
			}else {
				exists=false;
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
			exists=false;
		}

		return exists;

	}


	/**
	 * Counts only rows whose read_status is exactly 'unread'. COUNT always returns one row, so the
	 * result is a number string such as "3", and it is "" only on error.
	 */
	public String getcount_readstatus(String user_id,String Schemaname){
		String Count="";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="select COUNT(*)  from "+TRADEDESK_NOTIFICATON_TABLE+" where "+READ_STATUS+"='unread' and "+USERID+"=? and "+SCHEMANAME+"=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(user_id), String.valueOf(Schemaname)});
			cursor.moveToNext();
			if(cursor.getCount()>0){
				Count=cursor.getString(0);
			}
			cursor.close();

		} catch (Exception e) {
			e.printStackTrace();
		}

		return Count;
	}

	/**
	 * The message is returned whenever execSQL does not throw, even when no row matched; an error
	 * yields "".
	 */
	public String changeReadStatus(String user_id,String Schemaname,String notification_id) {
		String result = "";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "UPDATE " + TRADEDESK_NOTIFICATON_TABLE + " SET " + READ_STATUS+ "= 'read' WHERE "+USERID+"= ? and "+SCHEMANAME+"=? and "+NOTIFICATION_ID+"=?";
			db.execSQL(sql, new Object[]{String.valueOf(user_id), String.valueOf(Schemaname), String.valueOf(notification_id)});
			result="Read Status SuccessFully Changed";
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * Keeps the user data in place: if any row exists, the update without a WHERE clause sets
	 * User_Id on every row, otherwise one row is inserted. schemaname is left as it was.
	 */
	public void storeUserId(String userId) {
		boolean isTableExist = isTableExists(TRADEDESK_USER_DATA_TABLE);
		if (!isTableExist) {
			createTable(TABLE_USERID_SQL);
		
		}
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			
			values.put(USERID, userId);	
			if(isIdExsists()){
			db.update(TRADEDESK_USER_DATA_TABLE, values, null,null);
			}else{
			db.insert(TRADEDESK_USER_DATA_TABLE, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}public void storeSchemaname(String userid,String schemaname) {

		// If any row exists, only rows whose User_Id equals userid get the new schemaname, so with
		// "u1" stored, a call with ("u2", "s") changes nothing. With no rows, both values are
		// inserted together.
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			boolean isTableExist = isTableExists(TRADEDESK_USER_DATA_TABLE);
			if (!isTableExist) {
				createTable(TABLE_USERID_SQL);

			}
			values.put(USERID, userid);
			values.put(SCHEMANAME,schemaname);

			if(isIdExsists()){
				String sql="UPDATE "+TRADEDESK_USER_DATA_TABLE+" SET "+SCHEMANAME+
						"= ? WHERE "+USERID+"=?";
			db.execSQL(sql, new Object[]{String.valueOf(schemaname), String.valueOf(userid)});
			}else{
			db.insert(TRADEDESK_USER_DATA_TABLE, null, values);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}


	}

	/**
	 * True when the user table has any row; a query error reads as false, which makes callers
	 * insert.
	 */
	private boolean isIdExsists(){
		boolean IdExsist=false;
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="select * from "+TRADEDESK_USER_DATA_TABLE;
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				IdExsist=true;
			}
			cursor.close();

		} catch (Exception e) {

		}

		return IdExsist;

	}

	/**
	 * Reads User_Id from the first row, or "" when the table is empty or the query fails.
	 */
	public String getUserId(){
		boolean isTableExist = isTableExists(TRADEDESK_USER_DATA_TABLE);
		if (!isTableExist) {
			createTable(TABLE_USERID_SQL);
		}
		
		String userID="";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "select * from "+TRADEDESK_USER_DATA_TABLE;
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				userID=cursor.getString(cursor.getColumnIndex(USERID));
			}
			cursor.close();
		} catch (Exception e) {
		
		}


		return userID;
	}


	/**
	 * schemaname may be NULL, for example after storeUserId inserted the row, and getString then
	 * returns null rather than "".
	 */
	public String getschemaname(){
		boolean isTableExist = isTableExists(TRADEDESK_USER_DATA_TABLE);
		if (!isTableExist) {
			createTable(TABLE_USERID_SQL);
		}

		String schemaname="";
		try {
			SQLiteDatabase db = this.getWritableDatabase();
			String sql = "select * from "+TRADEDESK_USER_DATA_TABLE;
			Cursor cursor = db.rawQuery(sql, null);
			cursor.moveToFirst();
			if(cursor.getCount()>0){
				schemaname=cursor.getString(cursor.getColumnIndex(SCHEMANAME));
			}
			cursor.close();
		} catch (Exception e) {

		}


		return schemaname;
	}
	
	

	/**
	 * Looks up by autoincrement id and returns the stored JSON text, or "" when no row matches.
	 */
	public String getNotificationData(String Id){
		String Data="";
		try{
			SQLiteDatabase db = this.getWritableDatabase();
			String sql="Select * from "+TRADEDESK_NOTIFICATON_TABLE+" where "+ID+"=?";
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(Id)});
			cursor.moveToNext();
			if(cursor.getCount()>0){
				Data=cursor.getString(cursor.getColumnIndex(NOTIFICATION_JSON_DATA));
			}
			cursor.close();

		}catch (Exception e){
			e.printStackTrace();
		}
		return Data;
	}
	
}
