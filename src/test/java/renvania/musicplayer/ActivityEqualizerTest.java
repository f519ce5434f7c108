/*
 * Checks that the equalizer screen, reached from the main screen's popup menu, writes band levels
 * and the bass boost switch into the service. A custom Equalizer shadow gives the effect a level
 * range and distinct centre frequencies, so the seek bars have a real range to move through. The
 * test drags band 1's SeekBar to its far end and reads the level back from the service. It then
 * turns bass boost off and builds a fresh MainService to see that the setting persists.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.Equalizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;
import org.robolectric.shadows.ShadowPopupMenu;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Optional;

/**
 * Registers the shadow below for every Equalizer created during the test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ActivityEqualizerTest.ShadowPhoneEqualizer.class)
public class ActivityEqualizerTest {

    /** A phone's equalizer: band levels from -15 to +15 dB, and centre frequencies (Robolectric's answers 0 for both). */
    @Implements(Equalizer.class)
    public static class ShadowPhoneEqualizer extends ShadowEqualizer {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
            // Android effects encode parameters in native byte order, so the request is read in
            // that order and the reply is written in it.
            param.order(ByteOrder.nativeOrder());
            ByteBuffer value = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
            // Two shorts in millibels, minimum then maximum, so ±1500 is ±15 dB.
            if (param.getInt(0) == 1) return Optional.of(value.putShort(0, (short) -1500).putShort(2, (short) 1500)); // EQ_PARAM_LEVEL_RANGE
            // The second int of the request is the band; centre frequencies are in milliHertz. For
            // example, band 0 gives 60000 (60 Hz), band 1 gives 240000 and band 2 gives 960000.
            if (param.getInt(0) == 3) return Optional.of(value.putInt(0, 60000 << (2 * param.getInt(4)))); // EQ_PARAM_CENTER_FREQ
            // Any other parameter keeps Robolectric's answer.
            return super.getDefaultParameter(param);
        }
    }

    @Test
    public void bandSeekBarSetsTheServiceBandLevel() throws Exception {
        Host host = new Host();
        ActivityMain main = (ActivityMain) host.start();
        ArrayList<View> menuButton = new ArrayList<>();
        // The menu button is found by its content description, and the first match is clicked.
        main.getWindow().getDecorView().findViewsWithText(menuButton, "Menu", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        menuButton.get(0).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.equalizer));
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityEqualizer equalizer = Robolectric.buildActivity(ActivityEqualizer.class, intent).setup().get();
        Host.idle();

        LinearLayout bands = (LinearLayout) equalizer.findViewById(R.id.bands);
        // Two child views per band, with the SeekBar second, so band b's bar is at index 2b + 1
        // and index 3 is band 1.
        assertEquals(2 * host.service.getBandCount(), bands.getChildCount());
        SeekBar secondBand = (SeekBar) bands.getChildAt(3);
        long now = SystemClock.uptimeMillis();
        // Touching at the bar's full width puts the thumb at its maximum, so the level goes to the
        // top of the range, 1500.
        float x = secondBand.getWidth(), y = secondBand.getHeight() / 2f;
        secondBand.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        secondBand.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));

        assertEquals(1500, host.service.getBandLevel((short) 1));
        // Band 0 was not touched, so it must still read 0.
        assertEquals(0, host.service.getBandLevel((short) 0));

        // switched off, bass boost stays off when the service starts again
        equalizer.findViewById(R.id.bass_boost_enabled).performClick();
        assertFalse(host.service.isBassBoostEnabled());
        // Destroying the service and then creating a new one checks that the bass boost setting
        // was stored, not just held in memory.
        host.service.onDestroy();
        assertFalse(Robolectric.buildService(MainService.class).create().get().isBassBoostEnabled());
    }
}
