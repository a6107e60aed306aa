/*
 * Creates the SQLite schema of the game's saves when the database file is first made, with one
 * table each for settings, stars, completes, scores and timetrial, every row keyed by an integer
 * _id that callers pick. The helper stays at version 1 and onUpgrade is empty, so a schema change
 * here takes effect only in a newly created file.
 */
package org.brivanix.circlepiecross;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 游戏存档数据库: 设置与进度(settings), 星级(stars), 通过情况(completes), 最少步数(scores)
 * 以及竞速模式成绩(timetrial)
 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(GamePanel panel, Context context, String name) {
		super(context, name, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The tests read these tables by _id, for example settings row 200 and stars row 202, so
		// each table holds one row per key.
		db.execSQL("CREATE TABLE settings (_id INTEGER PRIMARY KEY, item0 INTEGER, item1 INTEGER, "
				+ "item2 INTEGER, item3 INTEGER, item4 INTEGER)");
		db.execSQL("CREATE TABLE stars (_id INTEGER PRIMARY KEY, star0 INTEGER, star1 INTEGER, "
				+ "star2 INTEGER, star3 INTEGER, star4 INTEGER)");
		db.execSQL("CREATE TABLE completes (_id INTEGER PRIMARY KEY, ok0 INTEGER, ok1 INTEGER, "
				+ "ok2 INTEGER, ok3 INTEGER, ok4 INTEGER)");
		db.execSQL("CREATE TABLE scores (_id INTEGER PRIMARY KEY, bestscore INTEGER)");
		db.execSQL("CREATE TABLE timetrial (_id INTEGER PRIMARY KEY, win1 INTEGER, win2 INTEGER, "
				+ "win3 INTEGER, win4 INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
