/*
 * A dialog preference for the alarm volume as a percentage from 0 to 100, with a live preview.
 * Opening the dialog binds ServicePreviewVolume and passes it the selected music file, or else the
 * ringtone, together with the stored volume. The seek bar then tracks the value and sends it to
 * the service each time the user lets go. Closing the dialog always unbinds, and the value is
 * persisted only when the dialog is confirmed.
 */
package teldelix.musicalarm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

public class PreferenceVolume extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
    public static final int MIN = 0;
    public static final int MAX = 100;

    private SeekBar seekBar;
    private TextView textViewVolume;
    private int currentValue;

    ServicePreviewVolume mService;
    /**
     * Set by the connection callbacks and cleared on close; mService is used only while this flag
     * is true.
     */
    boolean mBound = false;

    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // We've bound to ServicePreviewVolume, cast the IBinder and get its instance
            ServicePreviewVolume.LocalBinder binder = (ServicePreviewVolume.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };

    public PreferenceVolume(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    protected View onCreateDialogView() {
        // Falls back to 0 when nothing has been persisted.
        currentValue = getPersistedInt(0);
        Intent intent = ServicePreviewVolume.newIntent(getContext(), getSelectedSoundPath(), currentValue);
        // The binding is released in onDialogClosed.
        getContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);

        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(R.layout.view_volume_seekbar, null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        seekBar = view.findViewById(R.id.seekBarVolume);
        // ten seekbar steps per percent
        seekBar.setMax((MAX - MIN) * 10);
        seekBar.setProgress(currentValue * 10);
        seekBar.setOnSeekBarChangeListener(this);

        textViewVolume = view.findViewById(R.id.textViewVolume);
        textViewVolume.setText(currentValue + "%");
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // Unbound also when the connection has not completed yet, so the preview ends with the
        // dialog.
        getContext().unbindService(mConnection);
        mBound = false;

        if (positiveResult && callChangeListener(currentValue)) {
            persistInt(currentValue);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Integer division drops the fraction, so any progress from 730 to 739 reads as 73.
        currentValue = progress / 10;
        textViewVolume.setText(currentValue + "%");
    }


    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The volume is sent only when the user releases the bar, not on every step; a release
        // made before the connection completes is not previewed.
        if (mBound) {
            mService.setVolume(currentValue);
        }
    }

    /**
     * Called when the volume dialog is created.
     * Get the sound selected in the alarm settings to play for preview.
     */
    private String getSelectedSoundPath() {
        Context context = getContext();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // The ringtone path is the default, and music replaces it only when the sound type is
        // music and the file exists.
        String soundPath = sharedPref.getString(context.getString(R.string.key_ringtone), null);

        // check if music exists because play ringtone should go through even if music doesn't exist
        int soundType = Integer.parseInt(sharedPref.getString(
                context.getString(R.string.key_sound_type), null));
        if (soundType == Alarm.SOUND_TYPE_MUSIC) {
            String musicPath = sharedPref.getString(
                    context.getString(R.string.key_music), null);

            if (musicPath != null && (new File(musicPath)).exists()) {
                soundPath = musicPath;
            }
        }

        return soundPath;
    }
}
