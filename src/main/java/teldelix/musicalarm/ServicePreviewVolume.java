/*
 * Bound service that loops a chosen sound on the alarm stream so the user can hear how loud an
 * alarm will be. On the first bind it reads the sound path and integer volume from the intent,
 * saves the current alarm stream level and raises that stream to its maximum. It then prepares the
 * player asynchronously, and playback starts in onPrepared. Clients reach the instance through
 * LocalBinder and call setVolume to change the player's own volume. onDestroy restores the saved
 * stream level and releases the player.
 */
package teldelix.musicalarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;

import java.io.IOException;

public class ServicePreviewVolume extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    /**
     * Keys shared by newIntent, which writes them, and onBind, which reads them back.
     */
    public static final String EXTRA_SOUND_PATH = "EXTRA_SOUND_PATH";
    public static final String EXTRA_VOLUME_INT = "EXTRA_VOLUME_INT";

    private MediaPlayer player;
    private String soundPath;
    private int initialVolume;
    private AudioManager audioManager;


    public class LocalBinder extends Binder {
        ServicePreviewVolume getService() {
            // Return this service instance so clients can call public methods
            return ServicePreviewVolume.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    public static Intent newIntent(Context context, String soundPath, int volumeInt) {
        Intent i = new Intent(context, ServicePreviewVolume.class);
        i.putExtra(EXTRA_SOUND_PATH, soundPath);
        i.putExtra(EXTRA_VOLUME_INT, volumeInt);
        return i;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // soundPath also serves as a first-bind flag, so later binds return the same binder
        // without building a second player.
        if (soundPath == null) {
            player = new MediaPlayer();
            soundPath = intent.getStringExtra(EXTRA_SOUND_PATH);
            int volumeInt = intent.getIntExtra(EXTRA_VOLUME_INT, 0);

            Uri uri = Uri.parse(soundPath);
            boolean isSourceSet = true;
            try {
                // If the source cannot be set, the failure is printed and the player stays idle.
                player.setDataSource(getApplicationContext(), uri);
            } catch (IOException e) {
                e.printStackTrace();
                isSourceSet = false;
            }
            audioManager =
                    (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The old level is kept so onDestroy can put the stream back after the preview.
            initialVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
            int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            // With the stream at maximum, the float volume set on the player decides the loudness
            // heard. Flag 0 shows no system volume UI.
            audioManager.setStreamVolume(
                    AudioManager.STREAM_ALARM, maxVolume, 0);
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            float volFloat = ServicePlayAlarmSound.getFloatVolFromIntVol(volumeInt);
            player.setVolume(volFloat, volFloat);
            player.setOnPreparedListener(this);
            player.setOnErrorListener(this);
            player.setLooping(true);
            // Without a data source, prepareAsync is skipped, onPrepared never runs and nothing
            // plays.
            if (isSourceSet) {
                player.prepareAsync();
            }
        }
        return mBinder;
    }

    public ServicePreviewVolume() {
    }

    @Override
    public void onDestroy() {
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, initialVolume, 0);
        player.release();
        player = null;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaPlayer.start();
    }

    /**
     * Uses the same integer-to-float conversion as onBind, so a new value takes effect on the
     * playing sound at once.
     */
    public void setVolume(int volumeInt) {
        float volFloat = ServicePlayAlarmSound.getFloatVolFromIntVol(volumeInt);
        player.setVolume(volFloat, volFloat);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // reset returns the player to its idle state, so it plays nothing further until it is
        // given a new source and prepared again.
        mp.reset();
        return false;
    }
}
