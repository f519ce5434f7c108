/*
 * Lets the user edit one song's title, artist, album, track number, year, genre and lyrics, and
 * optionally pick a new cover image, then writes these into the audio file and into MediaStore.
 * The song id comes from the launching intent, and the song is loaded only once MainService binds
 * in onStart, because every lookup goes through the bound service. Pressing OK checks the fields.
 * On API 30 and above it then asks for write access through MediaStore, and the granted result in
 * onActivityResult calls saveTags; below API 30 saveTags runs at once. saveTags copies the file to
 * a private temporary file, edits it with jaudiotagger, copies it back through the content
 * resolver, and posts the outcome back through a Handler before the activity finishes.
 */
package renvania.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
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
import android.media.ExifInterface;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import renvania.musicplayer.model.Library;
import renvania.musicplayer.model.Song;
import renvania.musicplayer.task.StreamReadTask;
import renvania.musicplayer.task.TagsSavedTask;
import renvania.musicplayer.task.TagsWriteTask;
import renvania.musicplayer.task.ThumbnailTask;

public class ActivityEditTags extends ThemedActivity {

    /**
     * Set when the binder arrives and cleared on disconnect or in onStop, so onStart binds only
     * when not already bound and onStop unbinds only once.
     */
    boolean serviceBound = false;
    /**
     * Null until onServiceConnected runs; calls made on it before then throw, and the surrounding
     * catch blocks swallow the exception.
     */
    MainService service;

    LinearLayout root;
    LinearLayout header;
    Timer timer;
    Handler handler;
    TimerTask timerTask;
    SharedPreferences settings;
    Intent serviceIntent;

    EditText editTitle;
    EditText editArtist;
    EditText editAlbum;
    EditText editTrackNo;
    EditText editYear;
    EditText editGenre;
    EditText editLyrics;

    ImageView albumArt;

    /**
     * playing and position mirror the service's play state and current song id, refreshed by the
     * timer set up in onCreate; position stays -1 until the first refresh.
     */
    boolean playing = false;
    /**
     * Read from the "sent_song_id" extra when the service connects; -1 when the extra is absent.
     */
    long songId;
    long position = -1;
    /**
     * Theme from the "theme" preference: 0 to 7 pick an entry of wallpapers, -1 picks the custom
     * wallpaper file, and any other value falls back to the first wallpaper. lastTheme3 holds the
     * theme last applied, so applyTheme can tell when it changed.
     */
    int themeIndex = 0;
    int lastTheme3 = 0;
    /**
     * Values shown in the form. loadSong fills them from the song and its file, and okClicked
     * overwrites them with the trimmed field text before saving; a value whose source cannot be
     * read stays an empty string.
     */
    String title = "";
    String artist = "";
    String album = "";
    String trackNo = "";
    String year = "";
    String genre = "";
    String lyrics = "";
    Song song;

    /**
     * hasNewArt turns true only after a picked image decodes. It decides whether saveTags takes
     * the bitmap from albumArt and whether requestWriteAccess also asks for the other album songs.
     * initialized lets loadSong run once per activity instance.
     */
    boolean hasNewArt = false;
    boolean initialized = false;

    /**
     * Background drawables indexed by themeIndex; index 3, for example, gives z_bk_4.
     */
    int[] wallpapers = { R.drawable.z_bk_1,
            R.drawable.z_bk_2,
            R.drawable.z_bk_3,
            R.drawable.z_bk_4,
            R.drawable.z_bk_5,
            R.drawable.z_bk_6,
            R.drawable.z_bk_7,
            R.drawable.z_bk_8 };

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // If the binder is not MainService's LocalBinder, the cast throws, service stays
                // null and serviceBound stays false.
                MainService.LocalBinder binder = (MainService.LocalBinder) service;
                ActivityEditTags.this.service = binder.getService();
                serviceBound = true;
            } catch(Exception ignored) { }

            // Read again on each connection; with no extra the id is -1 and no song matches.
            songId =  getIntent().getLongExtra("sent_song_id" , -1);

            //load song
            if (!initialized) {
                loadSong();
                initialized = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Opens the system dialog from MediaStore.createWriteRequest to ask for write access to the
     * song and, when a new cover was picked, to the rest of its album; the grant arrives in
     * onActivityResult with request code 1240, which then calls saveTags.
     */
    private void requestWriteAccess() {
        Uri mainUri = ContentUris.withAppendedId(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                songId);

        List<Uri>songUris = new ArrayList<>();
        songUris.add(mainUri);

        try {
            if (hasNewArt) {
                // album and artist already hold the edited values from okClicked, so the lookup
                // uses the new names; if it throws, the list keeps only the main song.
                ArrayList<Song> songs = service.getAllAlbumSongs(album, artist);

                for (int i=0; i<songs.size(); i++) {
                    // The edited song is skipped because mainUri already covers it.
                    if (songs.get(i).getId() != songId)
                        songUris.add(ContentUris.withAppendedId(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                songs.get(i).getId()));
                }
            }
        } catch(Exception ignored) { }

        // createWriteRequest exists only from API 30, and okClicked calls this method only there.
        if (Build.VERSION.SDK_INT >= 30) {
            PendingIntent editPendingIntent = MediaStore.createWriteRequest(getContentResolver(), songUris);
            try {
                startIntentSenderForResult(editPendingIntent.getIntentSender(), 1240,
                        null, 0, 0, 0);
            } catch (Exception ignored) { }
        }
    }

    /**
     * Fills the form from the service's record of the song and from the file's own tag, then shows
     * the cover. An exception ends the method early and leaves the remaining fields unset.
     */
    public void loadSong() {
        try {
            song = service.findSongById(songId);

            // When the service has no song with this id, the activity closes and the form is not
            // filled.
            if (song == null)
                finish();

            title = song.getTitle();
            artist = song.getArtist();
            album = song.getAlbum();

            // Stored track values of 1000 and up are reduced before display: 2005 becomes "5",
            // 1012 becomes "12", and 7 stays "7". Only one offset is removed, so 3004 shows
            // "1004".
            if (song.getTrack() >= 2000) {
                trackNo = Integer.toString(song.getTrack() - 2000);
            }
            else if (song.getTrack() >= 1000) {
                trackNo = Integer.toString(song.getTrack() - 1000);
            }
            else {
                trackNo = Integer.toString(song.getTrack());
            }

            // Genre comes from the service, while year and lyrics below are read directly from the
            // file's tag.
            genre = service.getGenreName(songId);

            editTitle.setText(title);
            editArtist.setText(artist);
            editAlbum.setText(album);
            editTrackNo.setText(trackNo);

            // Each field read has its own catch, so a missing field or a null tag leaves year or
            // lyrics as the empty string while the rest of the form is still filled.
            AudioFile audioFile = AudioFileIO.read(new File(song.getPath()));
            Tag tag = audioFile.getTag();

            try {
                year = tag.getFirst(FieldKey.YEAR);
            } catch(Exception ignored) { }

            try {
                lyrics = tag.getFirst(FieldKey.LYRICS);
            } catch(Exception ignored) { }

            editYear.setText(year);
            editGenre.setText(genre);
            editLyrics.setText(lyrics);

            //load album art
            loadAlbumArt(song.getAlbumId());
        } catch(Exception ignored) { }
    }

    //load album art
    public void loadAlbumArt(long albumId) {
        try {
            // Covers are looked up by album id under the media albumart content URI. If the stream
            // cannot be opened or decoded, bitmap stays null and the bundled albumart_1 drawable
            // is shown instead.
            Uri mainUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                    albumId);

            Bitmap bitmap = null;

            try {
                InputStream in = getContentResolver().openInputStream(mainUri);
                Bitmap decoded = BitmapFactory.decodeStream(in, null, null);
                in.close();
                bitmap = decoded;
            } catch(Exception ignored) { }

            if (bitmap == null) {
                albumArt.setImageDrawable(getResources().getDrawable(R.drawable.albumart_1));
            }
            else {
                albumArt.setImageBitmap(bitmap);
            }
        } catch(Exception ignored) { }
    }

    //apply window background
    public void applyWindowBackground(Activity activity) {
        // Example: themeIndex 2 sets z_bk_3. With -1, custom_wallpaper_org.png is loaded from this
        // activity's files directory, and if that file is absent the background is left as it was.
        // A value such as 8 or -5 falls back to z_bk_1.
        try {
            Window window = activity.getWindow();
            // The bar colours set below take effect only while the window draws the system bar
            // backgrounds, which this flag turns on.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.topStatusBarColorMax));
            window.setNavigationBarColor(activity.getResources().getColor(R.color.bottomNavColorMax));

            if (themeIndex >= 0 && themeIndex < wallpapers.length)
                window.setBackgroundDrawableResource(wallpapers[themeIndex]);
            else if (themeIndex == -1) {
                //custom
                File customBackgroundFile = new File(getFilesDir().getPath() + "/music_player/custom_wallpaper_org.png");
                if (customBackgroundFile.exists()) {
                    Bitmap customWallpaper = BitmapFactory.decodeFile(customBackgroundFile.getAbsolutePath());
                    window.setBackgroundDrawable(new BitmapDrawable(customWallpaper));
                }
            }
            else
                window.setBackgroundDrawableResource(wallpapers[0]);
        } catch(Exception ignored) { }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1240 is the write request from requestWriteAccess, and 1241 is handled the same way; a
        // granted result saves the tags. 1242 is the image picker from editButtonClicked. A
        // cancelled or denied result does nothing, so the form stays open for another try.
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if ((requestCode == 1240 && resultCode == RESULT_OK) ||
                    (requestCode == 1241 && resultCode == RESULT_OK)) {

                saveTags();
            }
            else if (requestCode == 1242 && resultCode == RESULT_OK) {
                loadImageFromIntent(data);
            }
        } catch(Exception ignored) { }
    }

    /**
     * Copies the picked image into tmp4.png, decodes it, corrects its orientation from EXIF and
     * shows it in albumArt. Nothing is written to the song until saveTags runs.
     */
    public void loadImageFromIntent(Intent intent) {
        try {
            if (intent == null) {
                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // This waiting dialog cannot be dismissed by the user; the posted ThumbnailTask
            // cancels it.
            LinearLayout rl = (LinearLayout) LayoutInflater.from(ActivityEditTags.this).inflate(
                    R.layout.layout_opening_image_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags.this);
            builder.setView(rl);
            builder.setCancelable(false);
            AlertDialog dialog = builder.show();

            // The Handler binds to the calling thread, the main thread when coming from
            // onActivityResult, so the posted result can update the dialog and views.
            Handler handler = new Handler();

            StreamReadTask streamReadTask = new StreamReadTask(getApplicationContext(),
                    getContentResolver().openInputStream(intent.getData()), "") {
                @Override
                public void run() {
                    boolean success = true;
                    Bitmap bitmap = null;

                    // The image is copied to a file because ExifInterface is built here from a
                    // path; each new pick overwrites tmp4.png.
                    try {
                        //copy
                        String newPath = getFilesDir().getPath() + "/music_player/tmp4.png";
                        FileOutputStream os = new FileOutputStream(newPath);
                        byte[] buffer = new byte[1024];
                        int l;

                        while ((l = stream.read(buffer)) != -1)
                            os.write(buffer, 0, l);
                        stream.close();
                        os.close();

                        //decode bitmap
                        bitmap = BitmapFactory.decodeFile(newPath, null);
                        // A file that does not decode as an image gives null and marks the pick as
                        // failed.
                        if (bitmap == null)
                            success = false;

                        //fix orientation
                        try {
                            ExifInterface exif = new ExifInterface(newPath);
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_UNDEFINED);
                            int rotationAngle = 0;

                            // Only the three plain rotations are handled. For example,
                            // ORIENTATION_ROTATE_90 turns the bitmap 90 degrees, while mirrored or
                            // undefined orientations leave it as decoded. An EXIF read error is
                            // ignored and keeps the unrotated bitmap.
                            if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                                rotationAngle = 90;
                            else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                                rotationAngle = 180;
                            else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                                rotationAngle = 270;

                            if (rotationAngle != 0)
                                bitmap = BitmapUtils.rotateBitmap(bitmap, rotationAngle);
                        } catch(Exception ignored) { }

                    } catch(Exception e) {
                        success = false;
                    }

                    Bitmap finalBitmap = bitmap;
                    handler.post(new ThumbnailTask(success, finalBitmap) {
                        @Override
                        public void run() {
                            dialog.cancel();

                            // ThumbnailTask is built from success and the bitmap. When its applied
                            // flag is set, the bitmap is shown and hasNewArt is raised so saveTags
                            // will write it; otherwise the previous cover stays.
                            if (applied) {
                                hasNewArt = true;
                                albumArt.setImageBitmap(finalBitmap);
                            }
                            else
                                Toast.makeText(getApplicationContext(), getString(R.string.error_opening_image),
                                        Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            };
            streamReadTask.start();
        } catch(Exception ignored) { }
    }

    /**
     * Writes the edited fields, and a picked cover, to the song's file and to MediaStore, then
     * reloads the service's library and closes the activity. The work runs in a TagsWriteTask
     * started with start(), and its outcome returns through the Handler created here.
     */
    public void saveTags() {
        try {
            LinearLayout rl = (LinearLayout) LayoutInflater.from(ActivityEditTags.this).inflate(
                    R.layout.layout_edit_tags_waiting, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(ActivityEditTags.this);
            builder.setView(rl);
            builder.setCancelable(false);
            AlertDialog dialog;
            dialog = builder.show();

            Bitmap bitmap = null;
            // The cast matches how a picked cover is shown, with setImageBitmap. Without a new
            // cover, bitmap stays null, which skips every artwork step and the media scan.
            if (hasNewArt)
                bitmap = ((BitmapDrawable) albumArt.getDrawable()).getBitmap();

            // The Uri built from the same id is where the file is read from and written back to;
            // path only names the extension and the first scan entry.
            final String path = service.findSong(songId).getPath();
            final Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

            final Library library = new Library(title, album, artist, trackNo, year, genre, lyrics,
                    bitmap, song.getAlbumId(), path, uri);

            final Handler handler = new Handler();

            // songs are fetched with the edited album and artist; when a cover was picked, each of
            // them receives it below.
            TagsWriteTask tagsWriteTask = new TagsWriteTask(getApplicationContext(),
                    library, service.getAllAlbumSongs(album, artist)) {
                @Override
                public void run() {
                    boolean success = true;

                    try {
                        // The extension is taken from the last dot, dot included; a path without a
                        // dot makes substring throw, and the save is reported as failed.
                        String extension = library.path.substring(library.path.lastIndexOf("."));
                        // Every temporary file lives in the music_player folder under the app's
                        // files directory; if that folder is missing, opening an output stream
                        // throws and the save fails.
                        String basePath = context.getFilesDir().getPath() + "/music_player/";

                        File tmpFile = new File(basePath + "tmp." + extension);

                        // The song is edited as a private copy read through the content resolver,
                        // because jaudiotagger works on a File while access to the song goes
                        // through its Uri.
                        OutputStream os = new FileOutputStream(tmpFile);
                        InputStream is = context.getContentResolver().openInputStream(library.uri);
                        byte[] buffer = new byte[1024];
                        int l;
                        while ((l = is.read(buffer)) > 0)
                            os.write(buffer, 0, l);

                        os.close();
                        is.close();

                        TagOptionSingleton.getInstance().setAndroid(true);

                        //edit tags on tmpFile
                        AudioFile audioFile = AudioFileIO.read(tmpFile);
                        // A file without a tag gets the format's default tag, so the fields below
                        // have somewhere to go.
                        Tag tag = audioFile.getTagOrCreateAndSetDefault();

                        tag.setField(FieldKey.TITLE, library.title);
                        tag.setField(FieldKey.ALBUM, library.album);
                        tag.setField(FieldKey.ARTIST, library.artist);
                        tag.setField(FieldKey.ALBUM_ARTIST, library.artist);
                        tag.setField(FieldKey.TRACK, library.trackNo);
                        tag.setField(FieldKey.YEAR, library.year);
                        tag.setField(FieldKey.GENRE, library.genre);
                        // Lyrics get their own catch, so a format that rejects this field still
                        // saves the rest.
                        try {
                            tag.setField(FieldKey.LYRICS, library.lyrics);
                        } catch(Exception ignored) { }

                        Artwork artwork = null;

                        //set album art
                        try {
                            if (library.bitmap != null) {
                                // This Artwork is reused below for each album song, so the PNG is
                                // encoded once.
                                artwork = createArtwork(context, library.bitmap);

                                try {
                                    tag.setField(artwork);
                                } catch(Exception ignored) { }
                            }
                        } catch(Exception ignored) { }

                        audioFile.setTag(tag);
                        // This saves the changes into tmpFile; only after this is the copy written
                        // back over the song.
                        AudioFileIO.write(audioFile);

                        //write data
                        InputStream iis = new FileInputStream(tmpFile);
                        // Mode "wt" truncates the song before the edited copy is written, so a
                        // shorter tagged file leaves no old bytes behind.
                        OutputStream oos = context.getContentResolver().openOutputStream(library.uri, "wt");

                        byte[] buffer2 = new byte[1024];
                        int l2;
                        while ((l2 = iis.read(buffer2)) > 0) {
                            oos.write(buffer2, 0, l2);
                        }

                        oos.close();
                        iis.close();

                        //change metadata
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.TITLE, library.title);
                        values.put(MediaStore.Audio.Media.ARTIST, library.artist);
                        values.put(MediaStore.Audio.Media.ALBUM, library.album);
                        values.put(MediaStore.Audio.Media.TRACK, library.trackNo);
                        values.put(MediaStore.Audio.Media.YEAR, library.year);
                        // The GENRE column of MediaStore.Audio.Media exists from API 30, so older
                        // systems update only the other columns.
                        if (Build.VERSION.SDK_INT >= 30)
                            values.put(MediaStore.Audio.Media.GENRE, library.genre);

                        context.getContentResolver().update(library.uri, values, null,
                                null);
                        context.getContentResolver().notifyChange(library.uri,
                                null);

                        //apply album art for all songs in the album
                        try {
                            // With a new cover, each album song gets the artwork inside its own
                            // catch, so one failing file neither stops the others nor fails the
                            // save.
                            if (library.bitmap != null) {
                                for (int i = 0; i < songs.size(); i++) {
                                    try {
                                        writeArtwork(context, songs.get(i), artwork);
                                    } catch(Exception ignored) { }
                                }
                            }
                        } catch(Exception ignored) { }
                    } catch(Exception e) {
                        success = false;
                    }

                    //scan files
                    String[] files = null;
                    // The scan list holds the edited song's path first, then each album song's
                    // path, so 3 album songs give 4 entries; it is built only when a cover was
                    // written.
                    try {
                        if (library.bitmap != null) {
                            files = new String[songs.size() + 1];
                            files[0] = library.path;

                            for (int i = 0; i < songs.size(); i++)
                                files[i + 1] = songs.get(i).getPath();
                        }
                    } catch(Exception ignored) { }

                    try {
                        // Files are rescanned only after a successful save with a new cover; the
                        // completion listener does nothing.
                        if (success && library.bitmap != null) {
                            MediaScannerConnection.scanFile(context,
                                    files, null, new MediaScannerConnection.OnScanCompletedListener() {
                                        @Override
                                        public void onScanCompleted(String path, Uri uri) { }
                                    });
                        }
                    } catch(Exception ignored) { }

                    // The result is posted 500 ms later through the Handler from saveTags.
                    // TagsSavedTask is built from success; when its saved flag is unset, the
                    // permission-denied message shows, otherwise the service reloads its library.
                    // The activity closes in both cases.
                    handler.postDelayed(new TagsSavedTask(success) {
                        @Override
                        public void run() {
                            dialog.cancel();

                            if (!saved) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.editing_tags_failed_permission_denied),
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.edited_tags_successfully),
                                        Toast.LENGTH_SHORT).show();

                                service.loadLibrary();
                            }

                            finish();
                        }
                    }, 500);
                }
            };
            tagsWriteTask.start();
        } catch(Exception ignored) { }
    }


    //the bitmap as PNG artwork (through tmp_art.png)
    public static Artwork createArtwork(Context context, Bitmap bitmap) throws Exception {
        // tmp_art.png is overwritten on each call; the quality value is ignored because PNG is
        // lossless.
        File tmpArtFile = new File(context.getFilesDir().getPath() + "/music_player/tmp_art.png");
        FileOutputStream fos = new FileOutputStream(tmpArtFile);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);

        fos.flush();
        fos.close();

        // jaudiotagger builds the artwork from the written file, which is why the stream is
        // flushed and closed first.
        return ArtworkFactory.createArtworkFromFile(tmpArtFile);
    }

    //apply album art to the song's file (copied to tmp5, tagged there and copied back)
    public static void writeArtwork(Context context, Song song, Artwork artwork) throws Exception {
        //extension of the current song
        String extension = song.getPath().substring(song.getPath().lastIndexOf("."));
        // tmp5 is shared by every call, so calls must not overlap; saveTags makes them one after
        // another.
        File tmpFile5 = new File(context.getFilesDir().getPath() + "/music_player/tmp5." + extension);

        //copy song uri to tmpFile5
        OutputStream os2 = new FileOutputStream(tmpFile5);
        // The song is reached by its MediaStore id rather than its path, both for reading and for
        // the write-back.
        Uri signUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        InputStream iss = context.getContentResolver().openInputStream(signUri);

        byte[] buffer3 = new byte[1024];
        int l3;
        while ((l3 = iss.read(buffer3)) > 0)
            os2.write(buffer3, 0, l3);

        os2.close();
        iss.close();

        //apply album art
        AudioFile audioFile2 = AudioFileIO.read(tmpFile5);
        Tag tag2 = audioFile2.getTagOrCreateAndSetDefault();

        // Only the artwork field changes; the song's other tags are kept as read.
        tag2.setField(artwork);
        audioFile2.setTag(tag2);
        AudioFileIO.write(audioFile2);

        //write data
        InputStream iis2 = new FileInputStream(tmpFile5);
        // As in saveTags, "wt" truncates the song before the tagged copy replaces it; an exception
        // here propagates to the caller, which skips this song.
        OutputStream oos2 = context.getContentResolver().openOutputStream(signUri, "wt");

        byte[] buffer4 = new byte[1024];
        int l4;
        while ((l4 = iis2.read(buffer4)) > 0)
            oos2.write(buffer4, 0, l4);

        oos2.close();
        iis2.close();
    }


    /**
     * Back and cancel both close without saving, so edits held only in the form are lost.
     */
    public void backClicked(View view) {
        finish();
    }

    public void cancelClicked(View view) {
        finish();
    }

    /**
     * Opens a picker for any image type; the result returns to onActivityResult with request code
     * 1242.
     */
    public void editButtonClicked(View view) {

        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1242);
        } catch(Exception ignored) { }
    }

    /**
     * Every field except lyrics must be non-empty. The check uses the raw text, so a field of only
     * spaces passes and is stored as an empty string after trimming.
     */
    public void okClicked(View view) {

        if (editTitle.getText().toString().isEmpty() || editArtist.getText().toString().isEmpty() ||
                editAlbum.getText().toString().isEmpty() || editTrackNo.getText().toString().isEmpty() ||
                editYear.getText().toString().isEmpty() || editGenre.getText().toString().isEmpty()) {

            Toast.makeText(getApplicationContext(),
                    getString(R.string.empty_field),
                    Toast.LENGTH_SHORT).show();
            return;
        }

        //get data
        title = editTitle.getText().toString().trim();
        artist = editArtist.getText().toString().trim();
        album = editAlbum.getText().toString().trim();
        trackNo = editTrackNo.getText().toString().trim();
        year = editYear.getText().toString().trim();
        genre = editGenre.getText().toString().trim();
        lyrics = editLyrics.getText().toString().trim();

        // On API 30 and above the tags are saved only after the user grants write access, in
        // onActivityResult.
        if (Build.VERSION.SDK_INT >= 30)
            requestWriteAccess();
        else
            saveTags();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);

        root = findViewById(R.id.root);
        header = findViewById(R.id.header);
        editTitle = findViewById(R.id.song_title);
        editArtist = findViewById(R.id.song_artist);
        editAlbum = findViewById(R.id.song_album);
        editTrackNo = findViewById(R.id.song_track_no);
        editYear = findViewById(R.id.song_year);
        editGenre = findViewById(R.id.song_genre);
        editLyrics = findViewById(R.id.song_lyrics);

        albumArt = findViewById(R.id.album_art);

        //initialize settings
        try {
            // lastTheme3 starts equal to themeIndex, so the first applyTheme in onResume does not
            // recreate the activity.
            settings = getApplicationContext().getSharedPreferences("my_settings", 0);

            themeIndex = settings.getInt("theme", 0);
            lastTheme3 = themeIndex;
        } catch(Exception ignored) { }

        // Every 200 ms, after a 100 ms start delay, the timer posts to the main thread to copy the
        // service's playing state and current song id; until the service binds, these calls throw
        // and are ignored.
        timer = new Timer();
        handler = new Handler();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (playing != service.isPlaying()) {
                                playing = service.isPlaying();
                            }
                        } catch(Exception ignored) { }

                        //set position
                        try {
                            if (position != service.getCurrentSongId()) {
                                position = service.getCurrentSongId();
                            }
                        } catch(Exception ignored) { }
                    }
                });
            }
        };
        timer.schedule(timerTask, 100, 200);
    }

    @Override
    public void onDestroy() {
        try {
            // Cancelling the timer stops the polling of the service once the activity is gone.
            timer.cancel();
        } catch(Exception ignored) { }

        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        try {
            // getIntent returns this new intent from now on, so the next service connection reads
            // its song id.
            setIntent(intent);
        } catch(Exception ignored) { }
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // Runs on every resume, so a theme changed elsewhere is picked up when returning here.
        applyTheme();
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // On Android O and above the service is started as a foreground service. It is then
            // bound so the song can be loaded in onServiceConnected.
            serviceIntent = new Intent(this, MainService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(serviceIntent);
            else
                startService(serviceIntent);

            if(!serviceBound)
                bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
        } catch(Exception ignored) { }
    }

    @Override
    public void onStop() {
        try {
            // Pairs with the bind in onStart; clearing the flag lets the next onStart bind again.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        } catch(Exception ignored) { }
        super.onStop();
    }

    //theme
    public void applyTheme() {
        try {
            // Theme 3 sets the night mode to off and every other theme sets it to on. When the
            // theme differs from the one last applied, the activity is recreated so the change
            // shows; going from 0 to 3, for example, sets MODE_NIGHT_NO and recreates once.
            themeIndex = settings.getInt("theme", 0);
            applyWindowBackground(this);

            if (themeIndex == 3)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            else
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

            if (lastTheme3 != themeIndex) {
                lastTheme3 = themeIndex;
                recreate();
            }
        } catch(Exception ignored) { }
    }
}
