/*
 * Plays a sound on the music stream for previewing, looping it until stopMusic or another
 * setMusicPathAndPlay call. Clients bind and call the service through LocalBinder. When the last
 * client unbinds, a stop is posted 200 ms later, and any bind, rebind or start command within that
 * window cancels it.
 */
package teldelix.musicalarm;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

public class ServicePreviewMusic extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
    private MediaPlayer player;
    private final IBinder mBinder = new LocalBinder();
    private final Handler handler = new Handler();
    private Runnable delayedShutdown = new Runnable() {

        @Override
        public void run() {
            stopSelf();
        }
    };

    public class LocalBinder extends Binder {
        ServicePreviewMusic getService() {
            return ServicePreviewMusic.this;
        }
    }

    @Override
    public void onCreate() {
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setVolume(1, 1);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        cancelShutdown();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        cancelShutdown();
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind on the next bind, which cancels the
        // delayed stop.
        handler.postDelayed(delayedShutdown, 200);
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        cancelShutdown();
    }

    @Override
    public void onDestroy() {
        player.release();
        player = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returns the player to idle, so the next setMusicPathAndPlay can set a source.
        mp.reset();
        return false;
    }

    public void stopMusic() {
        player.reset();
    }

    public void setMusicPathAndPlay(String soundPath) {
        // Resets first so that a new path can replace a preview that is still playing or
        // preparing; playback starts in onPrepared.
        player.reset();
        player.setLooping(true);
        Uri uri = Uri.parse(soundPath);
        try {
            player.setDataSource(getApplicationContext(), uri);
        } catch (IOException e) {
            e.printStackTrace();
            // The player stays idle, as prepareAsync is not allowed without a source.
            return;
        }
        player.prepareAsync();
    }

    private void cancelShutdown() {
        handler.removeCallbacks(delayedShutdown);
    }

    public static final String EXTRA_SOUND_PATH = "EXTRA_SOUND_PATH";
}
