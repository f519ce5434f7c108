/*
 * Stand-in for the device's media store (authority "media"), which Robolectric does not have. It serves
 * MediaStore.Audio.Media (content://media/<volume>/audio/media[/<id>]) from an in-memory SQLite table; it holds no
 * album art, so the art the app asks for (content://media/<volume>/audio/albumart/<albumId>) is not found.
 * MediaStore.createDeleteRequest / createWriteRequest (ContentResolver.call) are answered with the PendingIntent of a
 * confirmation screen, whose Intent has the request as action and the URIs as MediaStore.EXTRA_URI_LIST; when the user
 * allows it (Host.confirmLastRequest in the tests), the rows and files of a delete request are deleted through this provider.
 * scanFile does what the device's media scanner does for a file (the tests' ShadowDeviceScanner calls it for each
 * MediaScannerConnection.scanFile of the app).
 * It is registered by the start command and the tests, not by the app:
 *     Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
 */
package renvania.musicplayer.standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
    private static final String TABLE = "audio";
    private static final int AUDIO = 1, AUDIO_ID = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // "*" is the volume: external (MediaStore.Audio.Media.EXTERNAL_CONTENT_URI), external_primary, internal
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        // Every volume matches here and all volumes share the one table, so a song inserted under
        // external also shows under internal. On a device, each volume holds its own songs.
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
    }

    private SQLiteOpenHelper helper;

    /**
     * What the device's media scanner does with a file that it is asked to scan: the file's row takes the tags that
     * the file holds (title, artist, album, genre, track, year); a file the store does not hold yet gets a row.
     */
    public static void scanFile(Context context, String path) {
        ContentValues row = new ContentValues();
        try {
            AudioFile file = AudioFileIO.read(new File(path));
            Tag tag = file.getTag();
            String[] columns = {Media.TITLE, Media.ARTIST, Media.ALBUM, Media.GENRE, Media.TRACK, Media.YEAR};
            FieldKey[] keys = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM, FieldKey.GENRE, FieldKey.TRACK, FieldKey.YEAR};
            for (int i = 0; tag != null && i < keys.length; i++) {
                if (!tag.getFirst(keys[i]).isEmpty()) row.put(columns[i], tag.getFirst(keys[i]));
            }
            if (context.getContentResolver().update(Media.EXTERNAL_CONTENT_URI, row, Media.DATA + "=?", new String[]{path}) > 0) return;
            row.put(Media.DURATION, file.getAudioHeader().getTrackLength() * 1000L);
            row.put(Media.DATA, path);
            context.getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, row);
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (" + Media._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Media.TITLE + " TEXT, " + Media.ARTIST + " TEXT, " + Media.ALBUM + " TEXT, "
                        + Media.ALBUM_ID + " INTEGER, " + Media.DURATION + " INTEGER, "
                        + Media.DATA + " TEXT, " + Media.DATE_ADDED + " INTEGER, " + Media.TRACK + " INTEGER, "
                        + Media.YEAR + " INTEGER, " + Media.GENRE + " TEXT, " + Media.GENRE_ID + " INTEGER)");
                // album and genre ids: one row per (kind, name)
                db.execSQL("CREATE TABLE ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, kind TEXT, name TEXT, UNIQUE (kind, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = helper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != AUDIO) throw new IllegalArgumentException("Unsupported URI: " + uri);
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(Media.DATE_ADDED)) row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        SQLiteDatabase db = helper.getWritableDatabase();
        deriveIds(db, row, true, null, null, null);
        long id = db.insert(TABLE, null, row);
        if (id < 0) return null;
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int count = 0;
        Cursor c = db.query(TABLE, new String[]{Media._ID, Media.ALBUM, Media.ARTIST, Media.GENRE}, where(uri, selection), selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                ContentValues row = new ContentValues(values);
                deriveIds(db, row, false, c.getString(1), c.getString(2), c.getString(3));
                count += db.update(TABLE, row, Media._ID + "=" + c.getLong(0), null);
            }
        } finally {
            c.close();
        }
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** Deletes the rows and, as a device does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        String where = where(uri, selection);
        List<String> paths = new ArrayList<>();
        Cursor c = db.query(TABLE, new String[]{Media.DATA}, where, selectionArgs, null, null, null);
        try {
            while (c.moveToNext()) {
                if (c.getString(0) != null) paths.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        int count = db.delete(TABLE, where, selectionArgs);
        for (String path : paths) new File(path).delete();
        if (count > 0) getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /** MediaStore.createDeleteRequest / createWriteRequest: the pending intent of the confirmation, as "result". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method) && !MediaStore.CREATE_WRITE_REQUEST_CALL.equals(method)) {
            return super.call(method, arg, extras);
        }
        ClipData clip = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        Intent confirm = new Intent(method).putParcelableArrayListExtra(MediaStore.EXTRA_URI_LIST, uris);
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT,
                PendingIntent.getActivity(getContext(), 0, confirm, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT));
        return result;
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI, whereas the device's media store gives a MIME type
        // for audio URIs.
        return null;
    }

    /** Opens a song's _data file (content://media/external/audio/media/<id>). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != AUDIO_ID) throw new FileNotFoundException("Unsupported URI: " + uri);
        String path = column(uri, Media.DATA);
        if (path == null) throw new FileNotFoundException("No song for " + uri);
        File file = new File(path);
        int pfdMode;
        if ("r".equals(mode)) {
            if (!file.exists()) throw new FileNotFoundException("No file for " + uri);
            pfdMode = ParcelFileDescriptor.MODE_READ_ONLY;
        } else {
            file.getParentFile().mkdirs();
            // as on Android 10 and later, "w" truncates like "wt"; "rw" and "wa" keep the content
            pfdMode = ParcelFileDescriptor.MODE_CREATE | (mode.startsWith("rw") ? ParcelFileDescriptor.MODE_READ_WRITE : ParcelFileDescriptor.MODE_WRITE_ONLY);
            if (mode.contains("a")) pfdMode |= ParcelFileDescriptor.MODE_APPEND;
            else if (mode.equals("w") || mode.contains("t")) pfdMode |= ParcelFileDescriptor.MODE_TRUNCATE;
        }
        return ParcelFileDescriptor.open(file, pfdMode);
    }

    private String where(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return selection;
            case AUDIO_ID:
                String byId = Media._ID + "=" + ContentUris.parseId(uri);
                return selection == null || selection.isEmpty() ? byId : byId + " AND (" + selection + ")";
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    private String column(Uri uri, String column) {
        Cursor c = helper.getReadableDatabase().query(TABLE, new String[]{column}, where(uri, null), null, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Fills album_id (same album name and artist, same id) and genre_id when the values do not give them,
     * so that songs group as on a device. On update only the ids whose names change are derived again.
     */
    private void deriveIds(SQLiteDatabase db, ContentValues row, boolean insert, String oldAlbum, String oldArtist, String oldGenre) {
        String album = row.containsKey(Media.ALBUM) ? row.getAsString(Media.ALBUM) : oldAlbum;
        String artist = row.containsKey(Media.ARTIST) ? row.getAsString(Media.ARTIST) : oldArtist;
        String genre = row.containsKey(Media.GENRE) ? row.getAsString(Media.GENRE) : oldGenre;
        if (!row.containsKey(Media.ALBUM_ID) && (insert || row.containsKey(Media.ALBUM) || row.containsKey(Media.ARTIST))) {
            row.put(Media.ALBUM_ID, idOf(db, "album", (album == null ? "" : album) + "\n" + (artist == null ? "" : artist)));
        }
        if (!row.containsKey(Media.GENRE_ID) && (insert || row.containsKey(Media.GENRE))) {
            if (genre == null) row.putNull(Media.GENRE_ID);
            else row.put(Media.GENRE_ID, idOf(db, "genre", genre));
        }
    }

    private long idOf(SQLiteDatabase db, String kind, String name) {
        Cursor c = db.query("ids", new String[]{"_id"}, "kind=? AND name=?", new String[]{kind, name}, null, null, null);
        try {
            if (c.moveToFirst()) return c.getLong(0);
        } finally {
            c.close();
        }
        ContentValues v = new ContentValues();
        v.put("kind", kind);
        v.put("name", name);
        return db.insert("ids", null, v);
    }
}
