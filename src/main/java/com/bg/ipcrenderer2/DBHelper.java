/*
 * Opens and creates the SQLite file matter.db, holding one table, matter, of auto-numbered rows
 * with a text name; DBTool runs every query through it.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME="matter.db";
    private static final String TABLE_NAME="matter";
    private final static int VERSION=1;
    private static final String SQL_CREATE="create table matter(_id integer primary key autoincrement,name text)";
    private static final String SQL_DROP="drop table if exists matter";

    /**
     * 构造函数
     * 在SQLiteOpenHelper的子类当中，必须要有一个构造函数
     * @param context 上下文.表示要创建的数据库建立在这个应用程序的目录下面
     */
    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so stored names are lost.
        db.execSQL(SQL_DROP);
        db.execSQL(SQL_CREATE);
    }

}
