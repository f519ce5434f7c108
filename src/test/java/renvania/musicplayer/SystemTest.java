/*
 * Before each test, builds a Host with three songs on one album, starts the app and plays Alpha.
 * Each test then drives a system-facing path (notification actions, media session keys, headset
 * broadcasts, the noisy-audio broadcast or two widgets) and checks the service through playing().
 * Robolectric only records services started by pending intents and receivers, so deliverToService
 * passes each recorded intent to the running service's onStartCommand. Steps therefore go: action,
 * then deliverToService, then assertion. The shadow named in @Config lets provider-wide widget
 * updates reach the widgets, so their views can be read.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

// The notification, the media session and headset buttons, unplugging headphones, the widgets;
// each with the app started from its launcher and the first song playing.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemTest.ShadowWidgetHost.class)
public class SystemTest {

    /** The system's widget service: an update for a provider reaches all of its widgets (Robolectric drops it). */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetHost extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards the update to the per-id overload for every widget id created for this
            // provider, so getViewFor returns the new views. With no widgets, the id array is
            // empty and nothing changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
    Host host;
    /**
     * The id that addSong returned for Alpha, the song started before every test.
     */
    long alpha;

    @Before
    public void playTheFirstOfThreeSongs() throws Exception {
        host = new Host();
        alpha = host.addSong("Alpha", "Ann", "One", "Pop", 1, 200000, "/music/a/alpha.mp3");
        host.addSong("Bravo", "Bob", "One", "Pop", 2, 200000, "/music/a/bravo.mp3");
        host.addSong("Charlie", "Cid", "One", "Pop", 3, 200000, "/music/a/charlie.mp3");
        host.start();
        host.service.playSong(alpha);
        // Drops the service starts made while starting and playing, so deliverToService later
        // passes on only the starts caused by the test's own actions.
        shadowOf(Host.app()).clearStartedServices();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // decodes resources as a phone does: an XML shape gives no bitmap
    public void notificationShowsTheSongAndItsActionsReachTheService() throws Exception {
        Notification shown = notification();
        assertEquals("Alpha", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ann", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull("a song without art shows the placeholder picture", shown.getLargeIcon());
        // Action order as these asserts use it: 0 previous, 1 play/pause, 2 next. send() only
        // records the service start, so deliverToService must follow it.
        notification().actions[2].actionIntent.send();
        deliverToService();
        assertEquals("Bravo playing", playing());
        assertEquals("Bravo", notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notification().actions[1].actionIntent.send();
        deliverToService();
        assertEquals("Bravo paused", playing());
        // Previous, pressed on a paused Bravo, moves to Alpha and plays it.
        notification().actions[0].actionIntent.send();
        deliverToService();
        assertEquals("Alpha playing", playing());
        // The content intent starts an activity, so no delivery step is needed before reading it
        // back.
        notification().contentIntent.send();
        assertEquals(ActivityMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        // With this flag on, the notification carries the custom contentView with notifytv1 and
        // notifyclose, and apply inflates it so that a click fires its pending intent.
        host.service.setFixNotifyIssue(true);
        View plain = notification().contentView.apply(Host.app(), new FrameLayout(Host.app()));
        assertEquals("Alpha", ((TextView) plain.findViewById(R.id.notifytv1)).getText().toString());
        plain.findViewById(R.id.notifyclose).performClick();
        deliverToService();
        assertEquals("Alpha paused", playing());
        // Close both pauses the song and makes the service stop itself.
        assertTrue(shadowOf(host.service).isStoppedBySelf());
    }

    @Test
    public void mediaButtonsPlayPauseAndSkip() {
        // Keys go through the session's own dispatch, and pressOnSession runs idle itself, so no
        // deliverToService is needed here.
        pressOnSession(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("Alpha paused", playing());
        pressOnSession(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertEquals("Alpha playing", playing());
        pressOnSession(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("Bravo playing", playing());
        pressOnSession(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("Alpha playing", playing());

        // after a pause, the headset's play button (ReceiverHeadsetButtonDetect) still reaches the service
        host.service.pause();
        // idle lets the receiver handle the broadcast, and deliverToService then passes on the
        // service start that it made.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY)));
        Host.idle();
        deliverToService();
        assertEquals("Alpha playing", playing());
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        Host.idle();
        deliverToService();
        assertEquals("Bravo playing", playing());
    }

    @Test
    public void unpluggingHeadphonesPausesAlsoAfterAPauseAndResume() {
        unplugHeadphones();
        assertEquals("Alpha paused", playing());

        // Resume, pause, resume, then a second unplug: the noisy broadcast must still pause after
        // the play state has gone through these changes.
        host.service.resume();
        host.service.pause();
        host.service.resume();
        unplugHeadphones();
        assertEquals("Alpha paused", playing());
    }

    @Test
    public void widgetButtonsReachTheServiceAndTheWidgetFollowsTheSong() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // createWidget runs the provider's update for the new id, and deliverToService passes on
        // what that update started; after that the widget must show Alpha.
        int widget1 = widgets.createWidget(Widget1.class, R.layout.layout_widget_1);
        deliverToService();
        assertEquals("Alpha", ((TextView) widgets.getViewFor(widget1).findViewById(R.id.widtxt1)).getText().toString());
        // getViewFor is called afresh at each step, so the views of the latest update are the ones
        // clicked and read.
        widgets.getViewFor(widget1).findViewById(R.id.widnext).performClick();
        deliverToService();
        assertEquals("Bravo playing", playing());
        assertEquals("Bravo", ((TextView) widgets.getViewFor(widget1).findViewById(R.id.widtxt1)).getText().toString());
        widgets.getViewFor(widget1).findViewById(R.id.widpause).performClick();
        deliverToService();
        assertEquals("Bravo paused", playing());
        // Tapping the widget's root opens the main screen.
        widgets.getViewFor(widget1).findViewById(R.id.widget1root).performClick();
        assertEquals(ActivityMain.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());

        int widget2 = widgets.createWidget(Widget2.class, R.layout.layout_widget_2);
        deliverToService();
        // shuffle on (mode 3): the shuffled queue starts with the loaded song, Bravo; off again (mode 0)
        widgets.getViewFor(widget2).findViewById(R.id.wid2shuffle).performClick();
        deliverToService();
        assertEquals(3, host.service.getRepeatMode());
        assertEquals("Bravo", host.service.findSongById(host.service.getQueueIds()[0]).getTitle());
        widgets.getViewFor(widget2).findViewById(R.id.wid2shuffle).performClick();
        deliverToService();
        assertEquals(0, host.service.getRepeatMode());
        // repeat steps as the player's repeat button does: 0, 1, 2, 3 (shuffle), 0
        for (int mode : new int[] {1, 2, 3, 0}) {
            widgets.getViewFor(widget2).findViewById(R.id.wid2repeat).performClick();
            deliverToService();
            assertEquals(mode, host.service.getRepeatMode());
        }
        // unshuffled again, the previous song of Bravo is Alpha
        widgets.getViewFor(widget2).findViewById(R.id.wid2prev).performClick();
        deliverToService();
        assertEquals("Alpha playing", playing());
    }

    /**
     * Returns null if the service never went to the foreground, and the callers then fail with
     * NullPointerException.
     */
    private Notification notification() {
        return shadowOf(host.service).getLastForegroundNotification();
    }

    /**
     * Gives the title plus the play state, for example "Alpha paused", so one assertion checks
     * both.
     */
    private String playing() {
        return host.service.getTitle() + (host.service.isPlaying() ? " playing" : " paused");
    }

    // what the app started for MainService reaches onStartCommand, as the system delivers it
    private void deliverToService() {
        // Reads started services until none are left. Each one goes to onStartCommand with flags 0
        // and start id 1, and idle then runs what the service queued.
        for (Intent i = shadowOf(Host.app()).getNextStartedService(); i != null; i = shadowOf(Host.app()).getNextStartedService()) {
            host.service.onStartCommand(i, 0, 1);
        }
        Host.idle();
    }

    // the system hands a media button to the app's active media session
    private void pressOnSession(int keyCode) {
        // Reads the framework MediaSession that is held in a field named session inside the
        // service's mediaSession object.
        MediaSession session = ReflectionHelpers.getField(host.service.mediaSession, "session");
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // Calls the session's hidden dispatchMediaButton, as the system does, with a caller
        // identity of package name, pid and uid, which routes the key to the session's callback.
        ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, new MediaSessionManager.RemoteUserInfo("com.android.systemui", 1, 1000)),
                ClassParameter.from(Intent.class, button));
        Host.idle();
    }

    private void unplugHeadphones() {
        // ACTION_AUDIO_BECOMING_NOISY is the broadcast Android sends when audio is about to leave
        // the headphones. idle runs its receiver, and any service start that the receiver made is
        // then delivered.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        Host.idle();
        deliverToService();
    }
}
