/*
 * Creates the SQLite file and table that AlarmDatabase reads and writes. Each row keeps a whole
 * alarm as JSON text, plus the alarm's own id in a separate column used in update and delete where
 * clauses. The autoincrement _id is independent of that alarm id.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the alarmDatabase table in sql database.
 */
class AlarmSQLiteOpenHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "alarmDatabase.db";
    // Table name and columns
    static final String TABLE_NAME = "AlarmTable";
    static final String COLUMN_JSON = "COLUMN_JSON";
    static final String COLUMN_ALARM_ID = "COLUMN_ALARM_ID";
    /**
     * SQLiteOpenHelper calls onUpgrade when the stored version is lower than this value.
     */
    private static final int VERSION = 1; // version of database schema

    AlarmSQLiteOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
    }

    /**
     * Runs only when the database file does not exist yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create alarmTable
        db.execSQL("create table " + TABLE_NAME + " (" +
                "  " +  "_id" + " integer primary key autoincrement, " +
                COLUMN_ALARM_ID +  " integer, " +
                COLUMN_JSON +  " text " +
                ");"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
