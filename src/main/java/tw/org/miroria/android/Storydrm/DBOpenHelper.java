/*
 * Opens the app's SQLite database and, when it is first created, builds two tables that each map a
 * text primary key to one text value. onUpgrade is empty, so a higher version number leaves the
 * existing schema and data as they are.
 */
package tw.org.miroria.android.Storydrm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

	public DBOpenHelper(Context context, String Dbase_NAME, SQLiteDatabase.CursorFactory factory, int v_version) {
			super(context, Dbase_NAME, factory, v_version);	}


	//當呼叫getWritableDatabase()後，若資料庫不存在的話，則會執行此method來變更資料庫
	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets these statements run without error when a table already exists;
		// CACHE_PLIST is the table that DCSTools.savePLIST and getsPLIST use.
		String CTable = "CREATE TABLE IF NOT EXISTS FIELDS (FIELD_NAME TEXT PRIMARY KEY, FIELD_DATA TEXT)";
		db.execSQL(CTable);
		System.out.println("建立資料表:"+CTable);
		CTable = "CREATE TABLE IF NOT EXISTS CACHE_PLIST (CACHE_NAME TEXT PRIMARY KEY, ACCESS_PLIST TEXT)";
		db.execSQL(CTable);
		System.out.println("建立資料表:"+CTable);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int v_Old, int v_New) {}
		
}
