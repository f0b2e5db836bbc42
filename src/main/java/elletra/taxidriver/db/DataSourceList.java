/*
 * Stores plain text messages in the "list" table, each with its row id, and returns them as
 * ObjectMsg. open() must be called before createMsg, deleteAll or getAllMsgs, since they use the
 * handle it sets.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import elletra.taxidriver.objects.ObjectMsg;

import java.util.ArrayList;
import java.util.List;

public class DataSourceList {
    private SQLiteDatabase database;
    private DBHelperList dbHelper;
    private String[] allColumns = { "_id", "msg"};

    public DataSourceList(Context context) {
        dbHelper = new DBHelperList(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }


    /**
     * Inserts the text and reads the row back by the rowid that insert returned, so the returned
     * message carries its generated id.
     */
    public ObjectMsg createMsg(String msg) {
        ContentValues values = new ContentValues();
        values.put("msg", msg);
        long insertId = database.insert("list", null,
                values);
        Cursor cursor = database.query("list",
                allColumns, "_id = " + insertId, null,
                null, null, null);

        cursor.moveToFirst();
        ObjectMsg newObj = cursorToMsg(cursor);
        cursor.close();
        return newObj;
    }

    /**
     * Clears the whole table. Failures are printed and swallowed, so the caller cannot tell
     * whether anything was deleted.
     */
    public void deleteAll() {
        Log.i("DB_TARIF", "DELETE ALL MESSAGES");
        try {
            database.execSQL("DELETE FROM list");
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every message with no ordering requested; an empty table gives an empty list.
     */
    public List<ObjectMsg> getAllMsgs() {
        List<ObjectMsg> models = new ArrayList<ObjectMsg>();
        Cursor cursor = database.query("list",
                allColumns, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ObjectMsg model = cursorToMsg(cursor);
            models.add(model);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return models;
    }

    /**
     * Reads the id from column 0 as a long and the text from column 1, in the order of allColumns.
     */
    private ObjectMsg cursorToMsg(Cursor cursor) {
        ObjectMsg model = new ObjectMsg();
        model.setId(cursor.getLong(0));
        model.setMsg(cursor.getString(1));
        return model;
    }
}
