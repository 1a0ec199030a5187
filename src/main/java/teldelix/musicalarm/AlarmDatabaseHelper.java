/*
 * Creates the SQLite file that holds alarms: one table in which each row keeps an alarm's id in
 * its own column for lookups and the whole alarm as JSON text.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AlarmDatabaseHelper extends SQLiteOpenHelper {

    private static final int VERSION = 1;
    private static final String DATABASE_NAME = "alarmDatabase.db";

    public AlarmDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is SQLite's own row key; alarms are found by COLUMN_ALARM_ID instead.
        db.execSQL("create table " + TABLE_NAME + " (" +
                "  _id integer primary key autoincrement, " +
                COLUMN_ALARM_ID + " integer, " +
                COLUMN_JSON + " text" +
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) { }

    static final String TABLE_NAME = "AlarmTable";
    static final String COLUMN_JSON = "COLUMN_JSON";
    static final String COLUMN_ALARM_ID = "COLUMN_ALARM_ID";
}
