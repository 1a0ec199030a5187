/*
 * Lets the user pick one audio file from the device's media store as the alarm music and saves its
 * path to the default shared preferences. Once read-storage permission is granted, getSongs builds
 * a sorted list of supported files. SongAdapter shows that list in a RecyclerView, and
 * onQueryTextChange narrows it by file name. The chosen path lives in selectedPath, which the row
 * highlight, the OK button state and the saved instance state all read. Tapping a row also plays
 * or stops a preview through ServicePreviewMusic, but only while the activity is bound to it
 * between onStart and onStop.
 */
package teldelix.musicalarm;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ActivityChooseMusic extends AppCompatActivity implements View.OnClickListener, SearchView.OnQueryTextListener {
    /**
     * File name endings that count as playable; isFormatSupported accepts a name when it ends with
     * any entry exactly as written here.
     */
    public static final String[] SUPPORTED_FORMATS = {".mp3", ".mkv", "ogg", ".wav", ".3gp", ".mp4", ".m4a", ".aac", "ts", ".flac", ".mid", ".xmf", ".mxmf", ".rtttl", "rtx", "ota", ".imy"};
    private static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 0;
    public static final String STATE_SEARCH_STRING = "STATE_SEARCH_STRING";
    private static final String STATE_SELECTED_PATH = "STATE_SELECTED_PATH";
    /**
     * Full path of the highlighted song, or null when none is chosen; OK is disabled while it is
     * null and saves exactly this value when pressed.
     */
    private String selectedPath;
    private Button buttonOK;
    private Button buttonCancel;

    private SongAdapter adapter;
    private RecyclerView songRecyclerView;
    private List<Song> songs;
    private SearchView searchView;
    private Toolbar toolbar;
    /**
     * Search text carried over from a saved state, applied only once the options menu and its
     * SearchView exist.
     */
    private String savedQuery;

    ServicePreviewMusic mService;
    /**
     * Set by mConnection; every call on mService is guarded by this flag because the binding
     * completes asynchronously after onStart.
     */
    boolean mBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_music);
        setTitle(R.string.pref_music);
        songRecyclerView = findViewById(R.id.activity_choose_song_recycle_view);
        songRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        songRecyclerView.setHasFixedSize(true);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Restoring selectedPath before the buttons are wired keeps OK enabled after recreation if
        // a song was already chosen.
        if (savedInstanceState != null) {
            savedQuery = savedInstanceState.getString(STATE_SEARCH_STRING);
            selectedPath = savedInstanceState.getString(STATE_SELECTED_PATH);
        }

        buttonOK = findViewById(R.id.button_ok);
        buttonCancel = findViewById(R.id.button_cancel);
        if (selectedPath == null) {
            disableButtonOK();
        }
        buttonOK.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        // Songs are loaded only once the permission is held; otherwise loading waits for
        // onRequestPermissionsResult, and songs and adapter stay null until then.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        } else {
            songs = getSongs();
            adapter = new SongAdapter(songs);
            songRecyclerView.setAdapter(adapter);
        }
    }

    @Override
    protected  void onStart() {
        super.onStart();
        // Bind to ServicePreviewMusic
        Intent intent = new Intent(this, ServicePreviewMusic.class);
        // Starting the service as well as binding keeps it running independently of this binding,
        // so unbinding in onStop does not by itself end it.
        startService(intent);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only if the connection was made, matching the guard used before every preview
        // call.
        if(mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_activity_choose_music, menu);
        MenuItem menuItem = menu.findItem(R.id.search);
        searchView = (SearchView) MenuItemCompat.getActionView(menuItem);
        searchView.setOnQueryTextListener(this);
        // The query is set again after expanding because expanding a collapsible SearchView clears
        // its text; clearFocus then keeps the keyboard from opening.
        if (savedQuery != null) {
            searchView.setQuery(savedQuery, true);
            menuItem.expandActionView();
            searchView.setQuery(savedQuery, true);
            searchView.clearFocus();
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_SELECTED_PATH, selectedPath);
        // The current search text is saved so onCreateOptionsMenu can restore it and re-run the
        // filter after recreation.
        outState.putString(STATE_SEARCH_STRING, searchView.getQuery().toString());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        savedQuery = savedInstanceState.getString(STATE_SEARCH_STRING);
    }

    /**
     * Callback for request for runtime permission
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A non-empty result whose first entry is granted loads the list exactly as onCreate
            // does; on denial songs stays null, so searching does nothing.
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is denied, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    songs = getSongs();
                    adapter = new SongAdapter(songs);
                    songRecyclerView.setAdapter(adapter);
                } else {
                    // permission denied
                    Toast.makeText(this, getString(R.string.toast_when_denied_storage_permission), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Binds a list of Song rows; the list can be swapped with setSongs, after which the caller
     * must call notifyDataSetChanged.
     */
    private class SongAdapter extends RecyclerView.Adapter<SongViewHolder> {
        List<Song> songs;

        SongAdapter(List<Song> songs) {
            this.songs = songs;
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.list_item_song, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SongViewHolder holder, int position) {
            final Song song = songs.get(position);
            holder.displaySong(song);
            // The highlight is recomputed from selectedPath on every bind, so recycled rows never
            // keep a stale selection.
            holder.itemView.setSelected(song.getPath().equals(selectedPath));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the highlighted row clears the choice and stops the preview; tapping
                    // any other row selects it and starts its preview.
                    if (holder.itemView.isSelected()) {
                        holder.itemView.setSelected(false);
                        selectedPath = null;
                        disableButtonOK();
                        if(mBound) mService.stopMusic();
                    } else {
                        selectedPath = song.getPath();
                        holder.itemView.setSelected(true);
                        // Rebinding every row removes the highlight from the previously selected
                        // song, since only one path can match selectedPath.
                        SongAdapter.this.notifyDataSetChanged();
                        enableButtonOK();
                        if (mBound) mService.setMusicPathAndPlay(selectedPath);
                    }
                }
            });
         }

        @Override
        public int getItemCount() {
            return this.songs.size();
        }

        public void setSongs(List<Song> songs) {
            this.songs = songs;
        }
    }

    private class SongViewHolder extends RecyclerView.ViewHolder {
        TextView textViewSongTitle;
        TextView textViewSongLength;
        private Song song;

        SongViewHolder(View itemView) {
            super(itemView);
            textViewSongTitle = itemView.findViewById(R.id.textViewSongTitle);
            textViewSongLength = itemView.findViewById(R.id.textViewSongLength);
        }

        void displaySong(final Song song) {
            // Shows the file name without its last extension, and the duration as m:ss or h:mm:ss.
            String fileNameWithoutExtension = getFileNameWithoutExtension(song.getFileName());
            textViewSongTitle.setText(fileNameWithoutExtension);
            String songLength = getSongLengthFromMilli(song.getDuration());
            textViewSongLength.setText(songLength);
            this.song = song;
        }
    }

    /**
     * Reads every row of the external audio media store, keeping the DATA path and DURATION of
     * files whose names pass isFormatSupported. An empty or null cursor yields an empty list. The
     * result is sorted by file name with a Collator for the Chinese locale, so the order follows
     * that locale's collation rather than raw character codes.
     */
    private List<Song> getSongs() {
        List<Song> songs = new ArrayList<>();
        ContentResolver contentResolver = getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = contentResolver.query(uri, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int dataIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int durationIndex = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                do {
                    String path = cursor.getString(dataIndex);
                    long duration = cursor.getLong(durationIndex);
                    String fileName = new File(path).getName();
                    if (isFormatSupported(fileName)) {
                        Song song = new Song();
                        song.setPath(path);
                        song.setFileName(fileName);
                        song.setDuration(duration);
                        songs.add(song);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        final Collator comparator = Collator.getInstance(Locale.CHINA);
        Collections.sort(songs, new Comparator<Song>() {
            @Override
            public int compare(Song song1, Song song2) {
                return comparator.compare(song1.getFileName(), song2.getFileName());
            }
        });
        return songs;
    }

    /**
     * Rounds to whole seconds, then prints m:ss, or h:mm:ss when there is at least one hour. For
     * example, 3723500 ms rounds to 3724 s, giving 1 hour, (3724/60)%60 = 2 minutes padded to 02,
     * and 4 seconds, so the result is 1:02:04. By contrast, 65000 ms gives 1:05, with no padding
     * on the minutes.
     */
    public static String getSongLengthFromMilli(long milli) {
        long seconds = Math.round(milli / 1000.0);
        long minutesLong = (seconds/60) % 60;
        long secondsLong = seconds % 60;
        long hourLong = (seconds/3600);
        String minutesString = Long.toString(minutesLong);
        if ((minutesLong < 10) && (hourLong > 0)) minutesString = "0" + minutesString;
        String songLength = String.format("%s:%02d", minutesString, secondsLong);
        if (hourLong > 0) songLength = hourLong + ":" + songLength;
        return songLength;
    }

    /** onClick listener for cancel and ok button */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_cancel:
                finish();
                break;
            case R.id.button_ok:
                // Cancel leaves the preference untouched; OK stores selectedPath under the music
                // key, and apply writes it asynchronously before the activity finishes.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                sharedPref.edit()
                        .putString(getString(R.string.key_music), selectedPath)
                        .apply();
                finish();
                break;
        }
    }

    /**
     * Greys the text as well as disabling the button, so the disabled look comes from this color
     * resource.
     */
    private void disableButtonOK() {
        buttonOK.setEnabled(false);
        buttonOK.setTextColor(getResources().getColor(R.color.buttonTextColorEnabledFalse));
    }

    private void enableButtonOK() {
        buttonOK.setEnabled(true);
        buttonOK.setTextColor(getResources().getColor(R.color.white));
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A null songs list means the permission was never granted, so nothing is filtered.
        // Filtering always starts from the full list, not the last filtered one, so deleting
        // characters widens the results again. Matching is a case-insensitive substring test on
        // the file name, and an empty query matches every song.
        if (songs == null) return false;
        List<Song> filteredSongList = new ArrayList<>();
        newText = newText.toLowerCase();
        for (Song song: songs) {
            String songName = song.getFileName().toLowerCase();
            if (songName.contains(newText)) {
                filteredSongList.add(song);
            }
        }
        adapter.setSongs(filteredSongList);
        adapter.notifyDataSetChanged();
        return true;
    }

    /**
     * Tries every suffix of the name against every format, so this is true exactly when the name
     * ends with some entry; for example, song.mp3 matches through its four-character suffix .mp3.
     * An empty name is rejected first.
     */
    private boolean isFormatSupported(String fileName) {
        if (fileName.length() == 0) return false;
        for (String supportedFormat: SUPPORTED_FORMATS) {
            for (int i=1; i<=fileName.length(); i++) {
                if (fileName.substring(fileName.length() - i).equals(supportedFormat)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getFileNameWithoutExtension(String fullFileName) {
        // A name with no dot has no extension and is returned whole.
        int dotIndex = fullFileName.lastIndexOf(".");
        // Cuts at the last dot, so a.b.mp3 gives a.b.
        return dotIndex < 0 ? fullFileName : fullFileName.substring(0, dotIndex);
    }

    /**
     * Fills mService and sets mBound when the binding completes; onServiceDisconnected only clears
     * the flag, so the old reference stays behind the mBound guard.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Cast the IBinder and get the ServicePreviewMusic instance
            ServicePreviewMusic.LocalBinder binder = (ServicePreviewMusic.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
        }
    };
}
