package renvania.musicplayer;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import renvania.musicplayer.standin.MediaStoreProvider;

// Host set-up: the device's media scanner. Robolectric only records the paths that the app asks to scan;
// as on a phone, each file is also scanned into the media store, then the app's listener hears of it.
@Implements(MediaScannerConnection.class)
public class ShadowDeviceScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   MediaScannerConnection.OnScanCompletedListener callback) {
        // Null is passed so the parent only records the paths. The callback is called below, once
        // each file is in the store.
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, null);
        for (String path : paths) {
            MediaStoreProvider.scanFile(context, path);
            // The listener runs once per path and only after that file is in the store, so
            // anything it queries finds the file.
            if (callback != null) callback.onScanCompleted(path, (Uri) null);
        }
    }
}
