/*
 * Reads and writes file names in the matter table through a DBHelper, wrapping each name in a
 * DownloadInfo whose other two fields are empty strings. Each method gets the database from the
 * helper itself, and closeDb closes it.
 */
package com.bg.ipcrenderer2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DBTool {
    private DBHelper dbHelper;

    public DBTool(Context context) {
        dbHelper=new DBHelper(context);
    }

    /**
     * 获取所有的下载信息
     */
    public List<DownloadInfo> getInfos() {
        List<DownloadInfo> list=new ArrayList<DownloadInfo>();
        SQLiteDatabase database=dbHelper.getWritableDatabase();
        String sql = "select name from matter order by name";
        Cursor cursor = database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            // Rows come back sorted by name; only the name column is read.
            DownloadInfo info=new DownloadInfo(cursor.getString(0),"","");
            list.add(info);
        }
        cursor.close();
        return list;
    }

    /**
     * 通过文件名字查询下载信息
     * @param name 文件名字
     */
    public DownloadInfo findInfo(String name) {
        DownloadInfo info = null;

        SQLiteDatabase database=dbHelper.getReadableDatabase();
        String sql = "select name from matter where name=? limit 1";
        Cursor cursor = database.rawQuery(sql, new String[]{name});
        // Returns null when no row has this name; with duplicates only one is read.
        if (cursor.moveToNext()) {
            info = new DownloadInfo(cursor.getString(0),"","");
        }
        cursor.close();
        return info;
    }

    /**
     * 插入一条下载信息
     * @param info 下载信息实体
     */
    public void insertInfo(DownloadInfo info) {
        SQLiteDatabase database=dbHelper.getWritableDatabase();
        // The name column is not unique, so a direct insert can add a second row for a name;
        // replaceInfo checks first.
        String sql = "insert into matter(name) values (?)";
        Object[] obj={info.getName()};
        database.execSQL(sql, obj);
    }

    /**
     * 更新一条下载信息
     */
    public void updataInfo(DownloadInfo info) {
        SQLiteDatabase database=dbHelper.getWritableDatabase();
        String sql = "update matter set name=? where name=?";
        // The name is both the new value and the match, so matching rows keep their content.
        Object[] obj={info.getName(),info.getName()};
        database.execSQL(sql, obj);
    }

    /**
     * 更新或者插入一条下载信息
     * @param info 下载信息
     */
    public void replaceInfo(DownloadInfo info) {
        // A name is inserted only when absent; otherwise the update leaves the table unchanged.
        DownloadInfo savedInfo=findInfo(info.getName());
        if (savedInfo!=null) {
            updataInfo(info);
        } else {
            insertInfo(info);
        }
    }

    /**
     * 通过文件名字删除下载信息
     * @param name 文件名字
     */
    public void delete(String name) {
        SQLiteDatabase database=dbHelper.getWritableDatabase();
        // Removes every row with this name.
        database.delete("matter", "name=?", new String[]{name});
    }

    public void closeDb(){
        dbHelper.close();
    }
}
