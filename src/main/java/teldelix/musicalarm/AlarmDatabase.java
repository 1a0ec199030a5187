package teldelix.musicalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Database that stores alarms on android device.
 */
class AlarmDatabase {

    private List<Alarm> alarmList; // List of the alarms
    private SQLiteDatabase sqLiteDatabase;
    /**
     * Lazily created and not synchronized, so getInstance must be called from a single thread such
     * as the main thread.
     */
    private static AlarmDatabase alarmDatabase; // Only this instance should exist

    private AlarmDatabase(Context context) {
        // The application context is kept so the singleton does not hold an activity alive.
        this.sqLiteDatabase = new AlarmSQLiteOpenHelper(context.getApplicationContext()).getWritableDatabase();
        this.alarmList = getAlarmListFromSQLDatabase(sqLiteDatabase);
    }

    /**
     * Returns the one and only instance AlarmDatabase.
     */
    static AlarmDatabase getInstance(Context context) {
        if (alarmDatabase == null) {
            alarmDatabase = new AlarmDatabase(context);
        }
        return alarmDatabase;
    }

    /**
     * Returns the list of alarms from the database
     */
    List<Alarm> getAlarmList() {
        // The live list is returned; callers that change it bypass the SQLite writes.
        return alarmList;
    }

    /**
     * Adds new alarm to database at position
     */
    void addAlarm(int position, Alarm alarm, Context context) {
        // The in-memory list changes at once while the insert runs later, so a failed write leaves
        // the two out of step until the next launch.
        alarmList.add(position, alarm);
        TaskAddAlarm taskAddAlarm = new TaskAddAlarm(sqLiteDatabase, alarm, context);
        taskAddAlarm.execute();
    }

    /**
     * Deletes given alarm from database.
     */
    void deleteAlarm(Alarm alarm, Context context) {
        alarmList.remove(alarm);
        TaskDeleteAlarm taskDeleteAlarm = new TaskDeleteAlarm(sqLiteDatabase, alarm, context);
        taskDeleteAlarm.execute();
    }

    /**
     * Updates the given alarm in the database if an alarm with the same id exists.
     */
    void updateAlarm(Alarm alarm, Context context) {
        for (int i = 0; i < alarmList.size(); i++){
            if (alarmList.get(i).getId() == alarm.getId()){
                // Find the alarm with matching id, replace it with updated alarm
                alarmList.set(i, alarm);
                TaskUpdateAlarm taskUpdateAlarm = new TaskUpdateAlarm(sqLiteDatabase, alarm, context);
                taskUpdateAlarm.execute();
                return;
            }
        }
    }

    /**
     * Task that updates given Alarm in SQLite Database
     */
    private static class TaskUpdateAlarm extends AsyncTask<Void, Void, Boolean> {
        private SQLiteDatabase sqLiteDatabase;
        private Alarm alarm;
        private WeakReference<Context> contextWeakReference; // Weak reference to prevent memory leak
        // Used to record values before task begins
        ContentValues alarmContentValues;
        String idString;

        TaskUpdateAlarm(SQLiteDatabase sqLiteDatabase, Alarm alarm, Context context) {
            this.sqLiteDatabase = sqLiteDatabase;
            this.alarm = alarm;
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Convert alarm to contentValues and get its id
            alarmContentValues = getAlarmContentValues(alarm);
            idString = Integer.toString(alarm.getId());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Matches by alarm id, not the _id key, so every row with this id is updated.
                sqLiteDatabase.update(AlarmSQLiteOpenHelper.TABLE_NAME, alarmContentValues,
                        AlarmSQLiteOpenHelper.COLUMN_ALARM_ID + " = ?", new String[] { idString });
                return true;
            }catch(SQLiteException e) {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if (!success){
                // Failed to update Alarm, make a toast
                Context context = contextWeakReference.get();
                if (context != null){
                    Toast.makeText(context, R.string.failed_update_alarm, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Task that deletes given Alarm from SQLite Database
     */
    private static class TaskDeleteAlarm extends AsyncTask<Void, Void, Boolean> {
        private SQLiteDatabase sqLiteDatabase;
        private Alarm alarm;
        private WeakReference<Context> contextWeakReference;
        // Used to record values before task begins
        String idString;

        TaskDeleteAlarm(SQLiteDatabase sqLiteDatabase, Alarm alarm, Context context) {
            this.sqLiteDatabase = sqLiteDatabase;
            this.alarm = alarm;
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Get alarm's id
            idString = Integer.toString(alarm.getId());
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // Deletes every row with this alarm id.
                sqLiteDatabase.delete(AlarmSQLiteOpenHelper.TABLE_NAME,
                        AlarmSQLiteOpenHelper.COLUMN_ALARM_ID + " = ?", new String[] { idString });
                return true;
            }catch(SQLiteException e) {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if (!success){
                // Failed to delete alarm, make toast
                Context context = contextWeakReference.get();
                if (context != null){
                    Toast.makeText(context, R.string.failed_delete_alarm, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Task that adds alarm to SQLite database
     */
    private static class TaskAddAlarm extends AsyncTask<Void, Void, Boolean> {
        private SQLiteDatabase sqLiteDatabase;
        private Alarm alarm;
        private WeakReference<Context> contextWeakReference;
        // Used to record values before task begins
        private ContentValues alarmContentValues;

        TaskAddAlarm(SQLiteDatabase sqLiteDatabase, Alarm alarm, Context context) {
            this.sqLiteDatabase = sqLiteDatabase;
            this.alarm = alarm;
            this.contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            // Convert alarm to contentValue
            this.alarmContentValues = getAlarmContentValues(alarm);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                // insert returns -1 instead of throwing on most failures.
                return sqLiteDatabase.insert(AlarmSQLiteOpenHelper.TABLE_NAME, null, alarmContentValues) != -1;
            }catch(SQLiteException e) {
                return false;
            }
        }
        @Override
        protected void onPostExecute(Boolean success) {
            if (!success){
                // Failed to add alarm to database, make toast
                Context context = contextWeakReference.get();
                if (context != null){
                    Toast.makeText(context, R.string.failed_add_alarm, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns a list of Alarms built from a table in the sqLiteDatabase
     */
    private List<Alarm> getAlarmListFromSQLDatabase(SQLiteDatabase sqLiteDatabase){
        List<Alarm> alarmList = new ArrayList<>();
        Cursor cursor = sqLiteDatabase.query(
                AlarmSQLiteOpenHelper.TABLE_NAME,
                null, null, null, null, null, null);
        AlarmCursorWrapper alarmCursorWrapper = new AlarmCursorWrapper(cursor);
        try {
            if (alarmCursorWrapper.moveToFirst()) {
                do {
                    Alarm alarm = alarmCursorWrapper.getAlarm(); // Get alarm at current row
                    alarmList.add(alarm);
                } while (alarmCursorWrapper.moveToNext());
            }
        } finally {
            alarmCursorWrapper.close();
            cursor.close();
        }

        // Sort in descending order of order
        final Comparator<Alarm> byOrderDescending = new Comparator<Alarm>() {
            @Override
            public int compare(Alarm alarm1, Alarm alarm2) {
                // Subtraction gives a descending sort; values far enough apart to overflow int
                // would order wrongly.
                return alarm2.getOrder() - alarm1.getOrder();
            }
        };
        Collections.sort(alarmList, byOrderDescending);
        return alarmList;
    }

    /**
     * Converts an Alarm to ContentValues
     */
    private static ContentValues getAlarmContentValues(Alarm alarm){
        ContentValues values = new ContentValues();
        Gson gson = new Gson();
        String json = gson.toJson(alarm);
        // The whole alarm is stored as JSON; the id column is duplicated only so rows can be found
        // by alarm id.
        values.put(AlarmSQLiteOpenHelper.COLUMN_JSON, json);
        values.put(AlarmSQLiteOpenHelper.COLUMN_ALARM_ID, alarm.getId());
        return values;
    }
}
