/*
 * Turns the cursor's current row back into an Alarm by parsing its stored JSON column with Gson.
 */
package teldelix.musicalarm;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.gson.Gson;

class AlarmCursorWrapper extends CursorWrapper {

    AlarmCursorWrapper(Cursor cursor) {
        super(cursor);
    }

    Alarm getAlarm() {
        String jsonAlarm = getString(getColumnIndex(AlarmSQLiteOpenHelper.COLUMN_JSON));
        return new Gson().fromJson(jsonAlarm, Alarm.class);
    }
}
