package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import renvania.musicplayer.standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetsAndButtonsTest.ShadowWidgetHost.class)
public class WidgetsAndButtonsTest {

    /** The system's widget service: an update for a provider reaches all of its widgets (Robolectric drops it). */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    Context context = RuntimeEnvironment.getApplication();
    ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
    long[] ids = new long[3];
    MainService service;

    @Before
    public void startServiceWithThreeSongs() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        String[] titles = {"Alpha", "Bravo", "Charlie"};
        for (int i = 0; i < 3; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.TITLE, titles[i]);
            v.put(MediaStore.Audio.Media.ARTIST, "Artist");
            v.put(MediaStore.Audio.Media.ALBUM, "Album");
            v.put(MediaStore.Audio.Media.DURATION, 180000);
            v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/" + titles[i] + ".mp3");
            v.put(MediaStore.Audio.Media.TRACK, i + 1);
            ids[i] = ContentUris.parseId(context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v));
        }
        service = Robolectric.buildService(MainService.class).create().get();
        service.playSong(ids[0]);
        app.clearStartedServices();
    }

    /** Delivers the next intent the app started for MainService, as the system would. */
    private void deliverStartedService() {
        Intent intent = app.getNextStartedService();
        assertNotNull("nothing was sent to MainService", intent);
        assertEquals(MainService.class.getName(), intent.getComponent().getClassName());
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void headsetNextButtonPlaysTheNextSong() {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
        context.sendBroadcast(button);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        deliverStartedService();
        assertEquals(ids[1], service.getCurrentSongId());
        assertEquals("Bravo", service.getTitle());
    }

    @Test
    public void widget1ShowsThePlayingSong() {
        ShadowAppWidgetManager widgets = Shadows.shadowOf(AppWidgetManager.getInstance(context));
        int widgetId = widgets.createWidget(Widget1.class, R.layout.layout_widget_1);
        deliverStartedService();
        TextView title = (TextView) widgets.getViewFor(widgetId).findViewById(R.id.widtxt1);
        assertEquals("Alpha", title.getText().toString());
    }
}
