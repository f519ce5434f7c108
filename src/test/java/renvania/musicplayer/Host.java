package renvania.musicplayer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import renvania.musicplayer.standin.MediaStoreProvider;

// Host set-up for the tests and the start command: what a phone gives the app, done the way the phone does it.
// The media store (the stand-in provider), the decoder's knowledge of each song (described to Robolectric's
// MediaPlayer), the binding of MainService, and the user's "allow" on the permission request.
final class Host {
    MainService service;
    ActivityController<? extends Activity> main;

    Host() {
        // Registered under the "media" authority, so media store URIs from the content resolver
        // reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // as on a phone, a call in the wrong state puts the player in its error state (and calls onError)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // One audio entry of the media store; the decoder knows its duration.
    long addSong(String title, String artist, String album, String genre, int track, long durationMs, String path) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.ARTIST, artist);
        v.put(MediaStore.Audio.Media.ALBUM, album);
        v.put(MediaStore.Audio.Media.GENRE, genre);
        v.put(MediaStore.Audio.Media.TRACK, track);
        v.put(MediaStore.Audio.Media.DURATION, durationMs);
        v.put(MediaStore.Audio.Media.DATA, path);
        Uri uri = app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        // The player only plays a data source that was described to it. Preparation delay 0 means
        // prepare finishes at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo((int) durationMs, 0));
        return ContentUris.parseId(uri);
    }

    // Starts the launcher activity of the manifest; the user allows the media permission when asked.
    @SuppressWarnings("unchecked")
    Activity start() throws Exception {
        Application app = app();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher is read from the manifest, so the tests start whatever activity the app
        // declares.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Intent serviceIntent = new Intent(app, MainService.class);
        // The service is created first and given to bindService, so the activity's bind returns
        // this same instance, which tests then read through host.service.
        service = Robolectric.buildService(MainService.class, serviceIntent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, MainService.class), service.onBind(serviceIntent));
        main = Robolectric.buildActivity(launcher, launch).setup();
        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        // The permission is answered only if it was asked for. getLastRequestedPermission is null
        // when nothing was asked.
        if (permission.equals(shadowOf(main.get()).getLastRequestedPermission() == null ? null
                : shadowOf(main.get()).getLastRequestedPermission().requestedPermissions[0])) {
            shadowOf(app).grantPermissions(permission);
            main.get().onRequestPermissionsResult(1234, new String[]{permission}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        idle();
        return main.get();
    }

    // The user allows the media store's last confirmation (MediaStore.createDeleteRequest/createWriteRequest, answered
    // by MediaStoreProvider.call): for a delete request the media store deletes the rows and their files; then the
    // activity gets RESULT_OK for its request code, as on a phone.
    static void confirmLastRequest(Activity activity) {
        org.robolectric.shadows.ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent confirm = shadowOf(((org.robolectric.fakes.RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Only a delete request removes rows; a write request only gets RESULT_OK.
        if (MediaStore.CREATE_DELETE_REQUEST_CALL.equals(confirm.getAction())) {
            for (Uri uri : confirm.<Uri>getParcelableArrayListExtra(MediaStore.EXTRA_URI_LIST)) {
                activity.getContentResolver().delete(uri, null, null);
            }
        }
        // The result arrives after the rows are deleted, so the activity's reload no longer sees
        // them.
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        idle();
    }

    static void idle() {
        // Runs the main looper tasks that are due now. Delayed tasks wait until the clock moves
        // on, for example with idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
