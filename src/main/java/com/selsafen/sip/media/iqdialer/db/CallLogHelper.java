/*
 * Keeps a call log in SQLite: a master table with one row per number and a child table with one
 * row per call, joined on contact_id. addContact enters a new number, and updateFrequency bumps an
 * existing number's count and last-call time. getLogs pages the master rows newest first with each
 * number's latest duration, and getCallLogs lists one number's calls.
 */
package com.selsafen.sip.media.iqdialer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Call log store: one master row per number (name, frequency flag, call count, last call) and one
 * child row per call. Callers open()/close database around runQuery, insert and delete.
 */
public final class CallLogHelper extends SQLiteOpenHelper {
    /**
     * Set only by open(); runQuery, insert and delete use it, so open() must be called before any
     * of them.
     */
    public SQLiteDatabase database;
    public String query;

    public CallLogHelper(Context context) {
        super(context, "calllog.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table master_contacts_log (contact_id TEXT primary key, contactName TEXT, flag INTEGER, noOfTimes INTEGER, lastCalledTime INTEGER)");
        db.execSQL("create table child_contacts_log (_id INTEGER primary key autoincrement, contact_id TEXT, time INTEGER, totalTime TEXT, typeOfCall TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public SQLiteDatabase open() {
        database = getWritableDatabase();
        return database;
    }

    public Cursor runQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    public long insert(String table, ContentValues values) {
        return database.insert(table, null, values);
    }

    public int delete(String table, String whereClause) {
        return database.delete(table, whereClause, null);
    }

    /** Newest first; totalTime is that of the number's latest call. */
    public Cursor getLogs(long offset, long limit) {
        // The correlated subquery takes totalTime from that number's child row with the greatest
        // time, and yields null when the number has no child rows. limit is bound before offset to
        // match the order of the placeholders.
        return getReadableDatabase().rawQuery("select m.contact_id, m.flag, m.noOfTimes, m.contactName, (select c.totalTime from child_contacts_log c where c.contact_id = m.contact_id order by c.time desc limit 1) as totalTime, m.lastCalledTime from master_contacts_log m order by m.lastCalledTime desc limit ? offset ?",
                new String[]{String.valueOf(limit), String.valueOf(offset)});
    }

    public Cursor getCallLogs(String number) {
        // The left join keeps call rows whose number has no master row; contactName is then null.
        return getReadableDatabase().rawQuery("select c.contact_id, m.contactName, c.totalTime, c.time from child_contacts_log c left join master_contacts_log m on m.contact_id = c.contact_id where c.contact_id = ? order by c.time desc",
                new String[]{number});
    }

    public String getLastDialedNumber() {
        Cursor c = getReadableDatabase().rawQuery("select contact_id from master_contacts_log order by lastCalledTime desc limit 1", null);
        try {
            // With no rows at all this returns an empty string rather than null.
            return c.moveToFirst() ? c.getString(0) : "";
        } finally {
            c.close();
        }
    }

    /** The number's flag, or -1 when it has no master row. */
    public int getFrequency(String number) {
        Cursor c = getReadableDatabase().rawQuery("select flag from master_contacts_log where contact_id = ?", new String[]{number});
        try {
            // A master row whose flag is NULL also reads as 0 here, since getInt turns SQL NULL
            // into 0.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    public void addContact(String number, String name) {
        ContentValues values = new ContentValues();
        values.put("contact_id", number);
        values.put("contactName", name);
        values.put("flag", 1);
        values.put("noOfTimes", 1);
        values.put("lastCalledTime", System.currentTimeMillis());
        // contact_id is the primary key, so inserting a number that already has a row fails, and
        // insert returns -1 without throwing. A known number must go through updateFrequency
        // instead.
        getWritableDatabase().insert("master_contacts_log", null, values);
    }

    public void updateFrequency(String number, String name, int flag) {
        // The count is incremented inside SQL, so it is read and written in one statement. A
        // number with no master row matches nothing and is left unchanged.
        getWritableDatabase().execSQL("update master_contacts_log set contactName = ?, flag = ?, noOfTimes = noOfTimes + 1, lastCalledTime = ? where contact_id = ?",
                new Object[]{name, flag, System.currentTimeMillis(), number});
    }
}
