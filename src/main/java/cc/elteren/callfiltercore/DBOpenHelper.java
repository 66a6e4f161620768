/*
 * Manages the CallFilter.db SQLite database, whose single table numbers holds one phone number per
 * row, keyed by an autoincrement _id. The add, update and delete methods write through
 * getWritableDatabase. The three lookup methods each read a cursor and close it before returning.
 * The schema puts no uniqueness constraint on number, so duplicates can only be detected through
 * the hasNumber checks.
 */
package cc.elteren.callfiltercore;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBOpenHelper extends SQLiteOpenHelper {

    public DBOpenHelper(Context context, int version) {
        super(context, "CallFilter.db", null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table if not exists numbers ( _id integer primary key autoincrement not null, number text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
     */
    public long addPhone(String phoneNumber) {
        ContentValues val = new ContentValues();
        val.put("number", phoneNumber);
        return getWritableDatabase().insert("numbers", null, val);
    }

    public void updatePhone(long id, String phoneNumber) {
        ContentValues val = new ContentValues();
        val.put("number", phoneNumber);

        SQLiteDatabase db = getWritableDatabase();
        db.update("numbers", val, "_id=?", new String[]{Long.toString(id)});
    }

    public void deletePhone(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("numbers", "_id=?", new String[]{Long.toString(id)});
    }

    public boolean hasNumber(String number) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("numbers",
                new String[]{"number"},
                "number=?",
                new String[]{number},
                null, null, null
        );
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    /**
     * True only when a row other than id holds number; for example, if only row 3 holds "123",
     * ("123", 3) gives false and ("123", 4) gives true.
     */
    public boolean hasNumber(String number, long id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.query("numbers",
                new String[]{"number"},
                "number=? and _id <> ?",
                new String[]{number, Long.toString(id)},
                null, null, null
        );
        boolean ret = c.getCount() > 0;
        c.close();
        return ret;
    }

    /**
     * Scans every row and reports whether any stored number is a substring of the given one.
     * Column 1 is number because the table's columns are _id then number. For example, stored
     * "0120" matches "0120123456".
     */
    public boolean hasNumberPartial(String number) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.query("numbers", null,
                null, null, null, null, null);
        boolean ret = false;
        while (cursor.moveToNext()) {
            String checkNumber = cursor.getString(1);
            if (number.contains(checkNumber)) {
                ret = true;
                break;
            }
        }
        cursor.close();
        return ret;
    }


}
