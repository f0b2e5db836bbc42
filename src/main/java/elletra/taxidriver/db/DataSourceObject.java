/*
 * Stores JSON objects grouped by a list name in the "objects" table, one row per list name and
 * object id. The JSON is kept as Base64 of its UTF-8 bytes, alongside a changedate from
 * Utils.now(). addObject first looks up the list and id pair with getObjects, then inserts a new
 * row or calls updateObject, which rewrites the row matched on the same pair. Reads rebuild each
 * object from the decoded JSON in cursorToModel. open() must come before any call.
 */
package elletra.taxidriver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import elletra.taxidriver.main.Utils;
import elletra.taxidriver.main.VarApplication;
import elletra.taxidriver.objects.ObjectModel;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class DataSourceObject {
    private SQLiteDatabase database;
    private DBHelperObject dbHelper;
    /**
     * cursorToModel reads _json at index 3, so this order must stay.
     */
    private String[] allColumns = {"_id", "object_id", "_list", "_json", "changedate"};

    public DataSourceObject(Context context) {
        dbHelper = new DBHelperObject(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    /**
     * After an insert, returns the object as read back from the table. When the pair already
     * exists, it returns the caller's own instance after updating the stored row.
     */
    public ObjectModel addObject(String list, ObjectModel object) {
        ObjectModel res = null;
        ObjectModel exist = this.getObjects(list, object.get_data("id", "0"));
        if (exist == null) {
            ContentValues values = new ContentValues();
            String sp = object.get_json();
            byte[] data = new byte[0];
            try {
                // UTF-8 is always supported by the Java platform, so the empty-array fallback
                // above is only formal.
                data = sp.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Base64.DEFAULT wraps its output with line breaks; cursorToModel decodes with the
            // same flag, which accepts them.
            String base64 = Base64.encodeToString(data, Base64.DEFAULT);
            values.put("object_id", object.get_data("id", 0));
            values.put("_json", base64);
            values.put("_list", list);
            values.put("changedate",Utils.now());

            long insertId = database.insert("objects", null, values);
            Cursor cursor = database.query("objects",
                    allColumns, "_id = " + insertId, null,
                    null, null, null);

            cursor.moveToFirst();
            res = cursorToModel(cursor);
            cursor.close();
        } else {
            updateObject(list, object);
            res = object;
        }
        return res;
    }

    public void deleteObject(String list, ObjectModel object) {
        VarApplication.log("DB DELETE objects " + object.get_data("id", 0) + " from: " + list);
        // Deletes rows matching both the list name and the object id. The list is bound as a
        // parameter, while the id is concatenated into the clause.
        database.delete("objects", "_list = ? AND object_id = " + object.get_data("id", 0), new String[]{String.valueOf(list)});
    }

    public void deleteAll(String list) {
        VarApplication.log("DB DELETE All objects from: " + list);
        // Removes every object in one list and leaves other lists untouched.
        database.delete("objects", "_list = ?", new String[]{String.valueOf(list)});
    }

    /**
     * Matches on object_id and _list, both bound as text. When no row matches, nothing changes and
     * only an error is logged, because this method never inserts; addObject is the path that does.
     */
    public void updateObject(String list, ObjectModel object) {
        ContentValues values = new ContentValues();

        String sp = object.get_json();
        byte[] data = new byte[0];
        try {
            data = sp.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64 = Base64.encodeToString(data, Base64.DEFAULT);
        values.put("object_id", object.get_data("id", 0));
        values.put("_json", base64);
        values.put("_list", list);
        values.put("changedate",Utils.now());

        int updated = database.update("objects", values, "object_id=? AND _list = ?", new String[]{object.get_data("id", "0"), list});
        if (updated == 0) {
            VarApplication.log("DB UPDATE List =  " + list + ". Object = " + object.get_data("id", 0) + " ERROR");
        } else {
            VarApplication.log("DB UDPDATE List =  " + list + ". Object = " + object.get_data("id", 0) + " OK");
        }
    }

    /**
     * Returns all rows of one list in the query's default order; a list with no rows gives an
     * empty list.
     */
    public List<ObjectModel> getAllObjects(String list) {
        List<ObjectModel> objects = new ArrayList<ObjectModel>();
        ObjectModel _object;

        Cursor cursor = database.query("objects",
                allColumns, "_list=?", new String[]{list},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            _object = cursorToModel(cursor);
            objects.add(_object);
            cursor.moveToNext();
        }
        // закрываем курсор
        cursor.close();
        return objects;
    }

    /**
     * Returns the first matching row, closing the cursor before returning, or null when nothing
     * matches.
     */
    public ObjectModel getObjects(String list, String oid) {
        Cursor cursor = database.query("objects",
                allColumns, "_list=? AND object_id=?", new String[]{list, oid},
                null, null, null);
        cursor.moveToFirst();
        ObjectModel _object = null;
        while (!cursor.isAfterLast()) {
            _object = cursorToModel(cursor);
            cursor.close();
            return _object;
        }
        // закрываем курсор
        cursor.close();
        return _object;
    }

    public int count()
    {
        int res = 0;
        // Counts objects across all lists; COUNT(*) always returns one row.
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM objects", null);
        if (cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();

        return res;
    }

    /**
     * Counts only rows whose _list equals the given name; an unknown name gives 0.
     */
    public int countList(String list)
    {
        int res = 0;
        Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM objects WHERE _list = ?", new String[]{String.valueOf(list)});
        if (cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();

        return res;
    }

    /**
     * Only column 3 is read. The stored object_id, _list and changedate are not copied into the
     * model, so everything it holds comes from the decoded JSON. Only UnsupportedEncodingException
     * is caught, so a Base64 decoding error passes to the caller.
     */
    private ObjectModel cursorToModel(Cursor cursor) {
        ObjectModel _o = new ObjectModel();
        byte[] message = null;

        try {
            message = Base64.decode(cursor.getString(3), Base64.DEFAULT);
            _o.add_json_str(new String(message, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return _o;
    }
}
