package renvania.musicplayer;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import renvania.musicplayer.model.Song;
import renvania.musicplayer.task.ArtworkTask;
import renvania.musicplayer.task.TagsSavedTask;

public class ActivityEditTags2 extends ThemedActivity {
    // Playback Service
    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;

    // Controlling
    boolean playing = false;
    long position = -1;
    int theme = 0;
    int lastTheme = 0;
    Timer timer;
    TimerTask timerTask;
    Handler handler;
    ArrayList<Song> songs;

    // Components
    String editType;
    String albumName;
    String artistName;
    String genreName;
    EditText artistEdit;
    EditText albumEdit;
    EditText genreEdit;
    boolean showAlbum = true;
    boolean showArtist = true;
    boolean showGenre = true;
    String artistText = "";
    String albumText = "";
    String genreText = "";

    // Resources (Images, Theme, etc)
    SharedPreferences prefs;
    LinearLayout rootLayout;
    LinearLayout headerLayout;

    // Connection to the playback service; fills the fields once it is bound
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityEditTags2.this.service = binder.getService();
                serviceBound = true;
            } catch (Exception ignored) {
            }
            editType = getIntent().getStringExtra("edit_type");
            albumName = getIntent().getStringExtra("sent_album_name");
            artistName = getIntent().getStringExtra("sent_artist_name");
            genreName = getIntent().getStringExtra("sent_genre_name");
            // onServiceConnected fires again after every onStart rebind. Without this guard,
            // returning to the screen would overwrite what the user typed.
            if (!initialized) {
                populateFields();
                initialized = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    boolean initialized = false;
    int[] wallpapers = {
            R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8
    };


    /**
     * On Android R and later, tags are written only after the user grants this request.
     * onActivityResult then calls writeTags.
     */
    private void requestWriteAccess() {
        // Build the list of songs to edit.
        List<Uri> urisList = new ArrayList<>();
        for (int i = 0; i < songs.size(); i++) {
            Uri uriItem = ContentUris.withAppendedId(
                    android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(i).getId());
            urisList.add(uriItem);
        }
        // Now ask for permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Create a PendingIntent for write access request
            android.app.PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), urisList);
            try {
                // Request code 1240 must match the check in onActivityResult. If sending fails,
                // nothing is written and no message is shown.
                startIntentSenderForResult(pi.getIntentSender(), 1240, null, 0, 0, 0);
            } catch (Exception ignore) {
            }
        }
    }

    public void populateFields() {
        // Set title
        String txt = "";
        try {
            // A missing edit_type throws here. The catch then skips loading songs and filling the
            // fields too.
            if (editType.equalsIgnoreCase("merge_artists")) {
                setFieldVisibility(false, true, false);
                txt = getString(R.string.merge_artists);
                setHeaderText(txt);
            } else if (editType.equalsIgnoreCase("merge_albums")) {
                setFieldVisibility(true, true, false);
                txt = getString(R.string.merge_albums);
                setHeaderText(txt);
            } else if (editType.equalsIgnoreCase("merge_genres")) {
                setFieldVisibility(false, false, true);
                txt = getString(R.string.merge_genres);
                setHeaderText(txt);
            } else if (editType.equalsIgnoreCase("rename_artist")) {
                setFieldVisibility(false, true, false);
                txt = getString(R.string.rename_artist);
                setHeaderText(txt);
            } else if (editType.equalsIgnoreCase("rename_album")) {
                setFieldVisibility(true, true, false);
                txt = getString(R.string.rename_album);
                setHeaderText(txt);
            } else if (editType.equalsIgnoreCase("rename_genre")) {
                setFieldVisibility(false, false, true);
                txt = getString(R.string.rename_genre);
                setHeaderText(txt);
            }
            // Populate fields
            songs = new ArrayList<>();
            // Songs come from the service queue, not from the extras, and the first song seeds all
            // three fields. An empty queue throws at get(0) and leaves the fields blank.
            songs.addAll(service.getQueueSongs());
            artistText = songs.get(0).getArtist();
            albumText = songs.get(0).getAlbum();
            genreText = service.getGenreName(songs.get(0).getId());
            artistEdit.setText(artistText);
            albumEdit.setText(albumText);
            genreEdit.setText(genreText);
        } catch (Exception ignore) {
        }
    }

    public void applyTheme(Activity mActivity) {
        try {
            Window window = mActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(mActivity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(mActivity.getResources().getColor(R.color.bottomNavColorMax));
            // Any theme outside the wallpaper range other than -1 falls back to the first
            // wallpaper.
            int wallpaper = wallpapers[0];
            if (theme >= 0 && theme < wallpapers.length)
                wallpaper = wallpapers[theme];
            else if (theme == -1) {
                File imgFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (imgFile.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(myBitmap));
                }
                return;
            }
            window.setBackgroundDrawableResource(wallpaper);
        } catch (Exception ignore) {
        }
    }

    public void setHeaderText(String txt) {
        try {
            TextView textView = (TextView) findViewById(R.id.header_txt);
            textView.setText(txt);
        } catch (Exception ignore) {
        }
    }

    /**
     * The stored flags decide which values writeTags sends and which fields okClicked validates.
     */
    public void setFieldVisibility(boolean showAlbum, boolean showArtist, boolean showGenre) {
        try {
            EditText editText = (EditText) findViewById(R.id.song_artist);
            editText.setVisibility(showArtist ? View.VISIBLE : View.GONE);
            editText = (EditText) findViewById(R.id.song_album);
            editText.setVisibility(showAlbum ? View.VISIBLE : View.GONE);
            editText = (EditText) findViewById(R.id.song_genre);
            editText.setVisibility(showGenre ? View.VISIBLE : View.GONE);
            TextView textView = (TextView) findViewById(R.id.artist_txt);
            textView.setVisibility(showArtist ? View.VISIBLE : View.GONE);
            textView = (TextView) findViewById(R.id.album_txt);
            textView.setVisibility(showAlbum ? View.VISIBLE : View.GONE);
            textView = (TextView) findViewById(R.id.genre_txt);
            textView.setVisibility(showGenre ? View.VISIBLE : View.GONE);
            this.showAlbum = showAlbum;
            this.showArtist = showArtist;
            this.showGenre = showGenre;
        } catch (Exception ignore) {
        }
    }

    public void writeTags() {
        try {
            // Show a waiting dialog first
            LayoutInflater inflater = LayoutInflater.from(ActivityEditTags2.this);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags2.this);
            builder.setView(layout);
            builder.setCancelable(false);
            final AlertDialog dialog = builder.show();

            // OK, now it's time to edit tags!
            final Handler handler = new Handler();
            // Hidden fields are passed as null, so the loop below leaves those tags alone.
            Thread thread = new ArtworkTask(getApplicationContext(), null,
                    showAlbum ? albumText : null,
                    showArtist ? artistText : null,
                    showGenre ? genreText : null,
                    songs
            ) {
                @Override
                public void run() {
                    boolean successful = false;
                    try {
                        String pathPrefix = context.getFilesDir().getPath() + "/music_player/";
                        // This option lives on a global singleton, so it is set once before any
                        // file is read.
                        org.jaudiotagger.tag.TagOptionSingleton.getInstance().setAndroid(true);
                        for (int i = 0; i < songs.size(); i++) {
                            try {
                                // Copy the song into a temporary file, edit it there, then copy it back
                                final String extension = songs.get(i).getPath().substring(songs.get(i).getPath().lastIndexOf("."));
                                // Every song reuses the same temp file. Each iteration overwrites
                                // it before reading it back.
                                File tmpEditingFile = new File(pathPrefix + "tmp." + extension);
                                OutputStream writeStream = new FileOutputStream(tmpEditingFile);
                                Uri uri = ContentUris.withAppendedId(
                                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songs.get(i).getId());
                                InputStream readStream = context.getContentResolver().openInputStream(uri);
                                byte[] buffer = new byte[1024];
                                int nRead;
                                while ((nRead = readStream.read(buffer)) > 0) {
                                    writeStream.write(buffer, 0, nRead);
                                }
                                writeStream.close();
                                readStream.close();

                                org.jaudiotagger.audio.AudioFile f = org.jaudiotagger.audio.AudioFileIO.read(tmpEditingFile);
                                org.jaudiotagger.tag.Tag tag = f.getTagOrCreateAndSetDefault();

                                // The title field is written to the ALBUM key and album to the
                                // GENRE key. A null field leaves that tag as it was.
                                if (artist != null)
                                    tag.setField(org.jaudiotagger.tag.FieldKey.ARTIST, artist);
                                if (title != null)
                                    tag.setField(org.jaudiotagger.tag.FieldKey.ALBUM, title);
                                if (album != null)
                                    tag.setField(org.jaudiotagger.tag.FieldKey.GENRE, album);

                                f.setTag(tag);
                                org.jaudiotagger.audio.AudioFileIO.write(f);

                                InputStream inputStream = new FileInputStream(tmpEditingFile);
                                // Mode "wt" truncates the target first, so a shorter edited file
                                // leaves no stale trailing bytes.
                                OutputStream outputStream = context.getContentResolver().openOutputStream(uri, "wt");

                                byte[] buf = new byte[1024];
                                int len;
                                while ((len = inputStream.read(buf)) > 0) {
                                    outputStream.write(buf, 0, len);
                                }
                                outputStream.close();
                                inputStream.close();

                                // Update in MediaStore
                                ContentValues contentValues = new ContentValues();
                                if (artist != null)
                                    contentValues.put(android.provider.MediaStore.Audio.Media.ARTIST, artist);
                                if (title != null)
                                    contentValues.put(MediaStore.Audio.Media.ALBUM, title);
                                // Only artist and album columns are set here. The update runs only
                                // when at least one of them was set, while notifyChange always
                                // runs.
                                if (contentValues.size() > 0)
                                    context.getContentResolver().update(uri, contentValues, null, null);
                                context.getContentResolver().notifyChange(uri, null);
                                // This flag is overwritten for every song, so the outcome reported
                                // afterwards reflects only the last song processed. Earlier
                                // failures do not show.
                                successful = true;
                            } catch (Exception ignored) {
                                successful = false;
                            }
                        }
                        // Scan for updates and visible changes
                        String[] pathList = new String[songs.size()];
                        for (int i = 0; i < songs.size(); i++) {
                            pathList[i] = songs.get(i).getPath();
                        }
                        MediaScannerConnection.scanFile(context, pathList,
                                null, new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    } catch (Exception ignore) {
                    }
                    final boolean finalSuccessful = successful;
                    // The handler was created in writeTags on the UI thread, so the dialog and
                    // toasts run there. The failure toast shows for any failure, not only a
                    // permission one. The activity finishes either way.
                    handler.postDelayed(new TagsSavedTask(finalSuccessful) {
                        @Override
                        public void run() {
                            dialog.cancel();
                            if (!saved) {
                                Toast.makeText(getApplicationContext(), getString(R.string.editing_tags_failed_permission_denied),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.edited_tags_successfully),
                                        Toast.LENGTH_SHORT).show();
                                service.loadLibrary();
                            }
                            finish();
                        }
                    }, 500);
                }
            };
            thread.start();
        } catch (Exception ignore) {
        }
    }

    public void backClicked(View view) {
        finish();
    }


    public void refreshTheme() {
        try {
            theme = prefs.getInt("theme", 0);
            applyTheme(this);
            // Only theme 3 selects MODE_NIGHT_NO. Every other value forces night mode.
            if (theme == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            // Recreating only on change matters because onResume calls this again after recreate.
            // Recreating every time would loop.
            if (lastTheme != theme) {
                lastTheme = theme;
                recreate();
            }
        } catch (Exception ignore) {
        }
    }

    public void cancelClicked(View view) {
        finish();
    }

    public void okClicked(View view) {
        artistText = artistEdit.getText().toString().trim();
        albumText = albumEdit.getText().toString().trim();
        genreText = genreEdit.getText().toString().trim();
        // Only visible fields must be non-empty, after trimming.
        if ((showAlbum && albumText.isEmpty()) || (showArtist && artistText.isEmpty()) ||
                (showGenre && genreText.isEmpty())) {
            // Show error
            Toast.makeText(getApplicationContext(), getString(R.string.empty_field),
                    Toast.LENGTH_SHORT).show();
        } else {
            // Edit tags of all of them
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                requestWriteAccess();
            else
                writeTags();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 1240 && resultCode == RESULT_OK) ||
                (requestCode == 1241 && resultCode == RESULT_OK)) {
            try {
                writeTags();
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags_2);
        rootLayout = (LinearLayout) findViewById(R.id.root);
        headerLayout = (LinearLayout) findViewById(R.id.header);
        artistEdit = (EditText) findViewById(R.id.song_artist);
        albumEdit = (EditText) findViewById(R.id.song_album);
        genreEdit = (EditText) findViewById(R.id.song_genre);
        // Shared Preferences
        try {
            prefs = getApplicationContext().getSharedPreferences(
                    "my_settings", Context.MODE_PRIVATE);
            theme = prefs.getInt("theme", 0);
            lastTheme = theme;
        } catch (Exception ex) {
        }
        // Set a timer for refreshing ui
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // Playback state
                        try {
                            if (playing != service.isPlaying())
                                playing = service.isPlaying();
                        } catch (Exception ignored) {
                        }
                        try {
                            if (position != service.getCurrentSongId())
                                position = service.getCurrentSongId();
                        } catch (Exception ignored) {
                        }
                    }
                });
            }
        };
        // Set timer to run every 200 ms
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling stops the timer thread, so nothing is posted after the activity is gone.
            timer.cancel();
        } catch (Exception ignored) {
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // The stored intent is what onServiceConnected reads its extras from, so it must hold
            // the newest one.
            setIntent(intent);
        } catch (Exception ignored) {
        }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The theme is applied before super.onResume, so a needed recreate starts before the
        // activity is shown.
        refreshTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            serviceIntent = new Intent(ActivityEditTags2.this, MainService.class);
            // From Android O, the service is started as a foreground service. A background start
            // could be refused.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else startService(serviceIntent);
            // This pairs with the unbind in onStop, so there is at most one binding per start/stop
            // cycle.
            if (!serviceBound)
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        try {
            // serviceBound is cleared here too, since onServiceDisconnected is not called for an
            // unbind the activity itself makes.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch (Exception ignored) {
        }
        super.onStop();
    }
}
