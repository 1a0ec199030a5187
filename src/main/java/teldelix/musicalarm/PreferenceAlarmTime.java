/*
 * A dialog preference that edits a time of day with a TimePicker and persists it as a single int,
 * the minutes since midnight. When the dialog is bound, the stored value is split into hour and
 * minute, and the picker's 12 or 24 hour view follows the app's format setting. On confirm, the
 * picker's time is recombined and persisted if the change listener accepts it. A SavedState parcel
 * keeps the picker's unconfirmed time across recreation of the dialog.
 */
package teldelix.musicalarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

class PreferenceAlarmTime extends DialogPreference {
    /**
     * Used when nothing has been persisted yet, which shows 0:00.
     */
    private static final int DEFAULT_VALUE = 0;
    private TimePicker picker;

    public PreferenceAlarmTime(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected View onCreateDialogView() {
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.view_time_picker, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker = view.findViewById(R.id.picker);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The format flag is read on every bind, so a change to it takes effect the next time the
        // dialog opens.
        boolean is24Hour = sharedPref.getBoolean(getContext().getString(R.string.key_24_hour_format), false);
        picker.setIs24HourView(is24Hour);

        int minuteSinceMidnight = getPersistedInt(DEFAULT_VALUE);
        // Splits minutes since midnight back into parts; for example, 450 gives hour 7 and minute
        // 30.
        picker.setCurrentHour(minuteSinceMidnight / 60);
        picker.setCurrentMinute(minuteSinceMidnight % 60);
    }

    // positiveResult is true if the user confirms the dialog
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // The reverse of the split in onBindDialogView: 7:30 gives 7 * 60 + 30 = 450. Cancelling
        // computes the value but leaves the stored one untouched.
        int pickerValue = picker.getCurrentHour() * 60 + picker.getCurrentMinute();
        if (positiveResult && callChangeListener(pickerValue)) {
            persistInt(pickerValue);
        }
    }

    /**
     * Save the picker's time so it survives the dialog being recreated.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        if (picker != null) { // if the dialog view has been bound
            final SavedState myState = new SavedState(superState);
            myState.hour = picker.getCurrentHour();
            myState.minute = picker.getCurrentMinute();
            return myState;
        } else { // if the dialog view has not been bound yet
            return superState;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // state may be null or not one of ours
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        // Only an exact SavedState is unpacked; the parent's state is restored first, and the
        // picker values are applied only if the dialog view is already bound.
        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());

        if (picker != null) {
            picker.setCurrentHour(myState.hour);
            picker.setCurrentMinute(myState.minute);
        }
    }

    /**
     * The parcel holds the parent's state followed by hour and then minute, and the Parcel
     * constructor must read the fields in the same order writeToParcel writes them.
     */
    private static class SavedState extends Preference.BaseSavedState {
        int hour;
        int minute;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);
            hour = source.readInt();
            minute = source.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(hour);
            dest.writeInt(minute);
        }

        // Standard creator object implementation
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }
                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
