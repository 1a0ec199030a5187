/*
 * Keeps the app's alarms in one shared in-memory list backed by the SQLite table. The constructor
 * loads every row, decodes its JSON and sorts the alarms by order, highest first. Adding, deleting
 * and updating change the list at once on the calling thread, then run an AsyncTask that writes
 * the same change to the database, matched by alarm id. A failed write shows a prebuilt toast and
 * leaves the list as changed.
 */
package teldelix.musicalarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class AlarmLab {
    private static AlarmLab alarmLab;

    /**
     * Creates the single instance on the first call; later calls ignore their context.
     */
    static AlarmLab getInstance(Context context) {
        if (alarmLab == null) {
            alarmLab = new AlarmLab(context);
        }
        return alarmLab;
    }

    private SQLiteDatabase database;
    /**
     * getAlarms returns this same list object, so callers see it and can change it directly.
     */
    private List<Alarm> alarms;
    private Toast addAlarmFailToast;
    private Toast deleteAlarmFailToast;
    private Toast updateAlarmFailToast;

    List<Alarm> getAlarms() {
        return alarms;
    }

    /**
     * New alarms go to the front of the list; the database row is written in the background.
     */
    void addAlarm(Alarm alarm) {
        alarms.add(0, alarm);
        new AddAlarmTask(alarm).execute();
    }

    /**
     * List removal uses equals, which Alarm does not override, so a must be the very instance held
     * in the list; the database row is removed by id either way.
     */
    void deleteAlarm(Alarm a) {
        alarms.remove(a);
        new DeleteAlarmTask(a).execute();
    }

    /**
     * Replaces every list entry that has a's id, then rewrites that id's row.
     */
    void updateAlarm(Alarm a) {
        for (int i = 0; i < alarms.size(); i++) {
            if (alarms.get(i).getId() == a.getId()) {
                alarms.set(i, a);
            }
        }
        new UpdateAlarmTask(a).execute();
    }

    private class UpdateAlarmTask extends AsyncTask<Void, Void, Boolean> {
        Alarm mAlarm;
        ContentValues mContentValues;
        String mIdString;
        UpdateAlarmTask(Alarm alarm) {
            mAlarm = alarm;
        }

        /**
         * Runs on the UI thread before the background work, so the JSON is taken from the alarm as
         * it is at that moment.
         */
        @Override
        protected void onPreExecute() {
            mContentValues = getContentValues(mAlarm);
            mIdString = Integer.toString(mAlarm.getId());
        }

        @Override
        protected Boolean doInBackground(Void... aVoid) {
            boolean success;
            try {
                // Matches rows by the alarm id column, not _id; an update that matches no rows
                // still counts as success.
                database.update(AlarmDatabaseHelper.TABLE_NAME, mContentValues, AlarmDatabaseHelper.COLUMN_ALARM_ID + " = ?", new String[] {mIdString});
                success = true;
            } catch(SQLiteException e) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                updateAlarmFailToast.show();
            }
        }
    }

    private class DeleteAlarmTask extends AsyncTask<Void, Void, Boolean> {
        Alarm mAlarm;
        String mIdString;
        DeleteAlarmTask(Alarm alarm) {
            mAlarm = alarm;
        }

        @Override
        protected void onPreExecute() {
            mIdString = Integer.toString(mAlarm.getId());
        }

        @Override
        protected Boolean doInBackground(Void... aVoid) {
            boolean success;
            try {
                database.delete(AlarmDatabaseHelper.TABLE_NAME, AlarmDatabaseHelper.COLUMN_ALARM_ID + " = ?", new String[] {mIdString});
                success = true;
            } catch(SQLiteException e) {
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                deleteAlarmFailToast.show();
            }
        }
    }

    private class AddAlarmTask extends AsyncTask<Void, Void, Boolean> {
        Alarm alarm;
        ContentValues contentValues;
        AddAlarmTask(Alarm alarm) {
            this.alarm = alarm;
        }

        @Override
        protected void onPreExecute() {
            contentValues = getContentValues(alarm);
        }

        @Override
        protected Boolean doInBackground(Void... aVoid) {
            boolean success;
            try {
                // insert returns -1 when the row could not be added, and that counts as failure
                // just as an exception does.
                success = database.insert(AlarmDatabaseHelper.TABLE_NAME, null, contentValues) != -1;
            } catch(SQLiteException e) {
                success = false;
            }
            return success;
        }

        /**
         * Runs on the UI thread, where the toast can be shown.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                addAlarmFailToast.show();
            }
        }
    }

    private AlarmLab(Context context) {
        // The application context keeps this long-lived singleton from holding an Activity; the
        // database is opened and read synchronously here.
        database = new AlarmDatabaseHelper(context.getApplicationContext()).getWritableDatabase();
        alarms = getAlarmsFromDatabase();

        // The toasts are built once, with the application context for the same reason.
        addAlarmFailToast = Toast.makeText(context.getApplicationContext(), R.string.failed_add_alarm, Toast.LENGTH_LONG);
        deleteAlarmFailToast = Toast.makeText(context.getApplicationContext(), R.string.failed_delete_alarm, Toast.LENGTH_LONG);
        updateAlarmFailToast = Toast.makeText(context.getApplicationContext(), R.string.failed_update_alarm, Toast.LENGTH_LONG);
    }

    private List<Alarm> getAlarmsFromDatabase() {
        List<Alarm> alarms = new ArrayList<>();
        AlarmCursorWrapper cursorWrapper = queryAlarms(null, null);

        // The cursor is closed in finally even if decoding a row throws.
        try {
            if (cursorWrapper.moveToFirst()) {
                do {
                    alarms.add(cursorWrapper.getAlarm());
                } while (cursorWrapper.moveToNext());
            }
        } finally {
            cursorWrapper.close();
        }


        // Sorts descending by order; e.g. comparing lhs 3 with rhs 5 gives 5 - 3 = 2, so 5 comes
        // first.
        Collections.sort(alarms, new Comparator<Alarm>() {
            @Override
            public int compare(Alarm lhs, Alarm rhs) {
                return rhs.getOrder() - lhs.getOrder();
            }
        });

        return alarms;
    }

    /**
     * Null columns return every column, and a null whereClause returns every row.
     */
    private AlarmCursorWrapper queryAlarms(String whereClause, String[] whereArgs) {
        Cursor cursor = database.query(
                AlarmDatabaseHelper.TABLE_NAME,
                null,
                whereClause,
                whereArgs,
                null,
                null,
                null
        );
        return new AlarmCursorWrapper(cursor);
    }

    /**
     * Stores the whole alarm as JSON plus its id in a separate column, so updates and deletes can
     * match it.
     */
    private ContentValues getContentValues(Alarm alarm) {
        ContentValues values = new ContentValues();
        values.put(AlarmDatabaseHelper.COLUMN_JSON, (new Gson()).toJson(alarm));
        values.put(AlarmDatabaseHelper.COLUMN_ALARM_ID, alarm.getId());
        return values;
    }
}
