/*
 * Drives the playing-queue screens through Robolectric against the service held by host. Each test
 * seeds four songs, starts playing all of them from the main screen, and opens a queue screen from
 * the intent the previous screen sent. It then simulates taps, drags and menu choices, and checks
 * both the service's queue arrays and the rows the list draws. The helpers at the bottom find
 * views by text or content description and map a row's child view into list coordinates so raw
 * touch events land on it. They call settle after each action because the screens catch up with
 * the service only on their polling timer.
 */
package renvania.musicplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

// The playing queue screens (play order and shuffled order) and their multi-select screens.
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * A new QueueTest is created for each test under JUnit, so each test gets its own Host and the
     * songs it adds.
     */
    Host host = new Host();
    /**
     * Media ids returned by addSong for songs A to D, filled in by startPlayingAll and used to
     * build the expected queue contents.
     */
    long a, b, c, d;
    ActivityMain main;

    // four songs; the user taps "Play all" on the main screen, so the queue is A, B, C, D with A playing
    private void startPlayingAll() throws Exception {
        a = host.addSong("A", "Ann", "One", "Pop", 1, 200000, "/music/a.mp3");
        b = host.addSong("B", "Ann", "One", "Pop", 2, 200000, "/music/b.mp3");
        c = host.addSong("C", "Ann", "One", "Pop", 3, 200000, "/music/c.mp3");
        d = host.addSong("D", "Ann", "One", "Pop", 4, 200000, "/music/d.mp3");
        main = (ActivityMain) host.start();
        byDescription(main, "Play all").performClick();
    }

    /**
     * Clicks the main screen's Queue button, then builds the screen that click asked for; open
     * also asserts that it is the play-order screen.
     */
    private Activity openQueueFromMain() throws Exception {
        byDescription(main, "Queue").performClick();
        return open(main, ActivityPlayingQueue.class);
    }

    @Test
    public void queueOpensFromMainPlayerAndMultiSelectWithThePlayingSongMarked() throws Exception {
        startPlayingAll();
        Activity queue = openQueueFromMain();
        // The star on A shows the playing song is drawn in the highlight colour, as rows reads it.
        assertEquals(Arrays.asList("A*", "B", "C", "D"), rows(queue));

        main.findViewById(R.id.bottom).performClick();
        // Tapping the bottom bar opens the full player, whose Queue button must lead to the same
        // play-order screen; only the started intent is checked.
        Activity player = open(main, ActivityPlayer.class);
        byDescription(player, "Queue").performClick();
        assertEquals(ActivityPlayingQueue.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());

        // The shuffled multi-select screen is built with no intent, only to check that its Queue
        // button also leads to the play-order screen.
        Activity select = Robolectric.buildActivity(ActivityMultiSelectPlayingQueue2.class).setup().get();
        byDescription(select, "Queue").performClick();
        assertEquals(ActivityPlayingQueue.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingAQueueRowPlaysThatSong() throws Exception {
        startPlayingAll();
        Activity queue = openQueueFromMain();
        ListView list = list(queue);
        // The click is given the row view, position 2 and the adapter's id, the same arguments a
        // real tap delivers; position 2 is C.
        list.performItemClick(list.getChildAt(2), 2, list.getAdapter().getItemId(2));
        // Lets the playing-song poll run, so the highlight moves from A to C before rows reads the
        // colours.
        settle();
        assertEquals(c, host.service.getCurrentSongId());
        assertTrue(host.service.isPlaying());
        assertEquals(Arrays.asList("A", "B", "C*", "D"), rows(queue));
    }

    @Test
    public void draggingReordersThePlayOrderOnTheFirstScreenAndTheShuffledOrderOnTheSecond() throws Exception {
        startPlayingAll();
        Activity queue = openQueueFromMain();
        // Moving row 0 (A) onto row 2 turns A, B, C, D into B, C, A, D: B and C each move up one
        // place, and A keeps its star because it still plays.
        drag(list(queue), 0, 2);
        assertArrayEquals(new long[]{b, c, a, d}, host.service.getUnshuffledQueueIds());
        assertEquals(Arrays.asList("B", "C", "A*", "D"), rows(queue));

        // Taken before the shuffled screen opens, so the expected order is built from it without
        // knowing how the service shuffled.
        long[] shuffled = host.service.getQueueIds();
        Activity queue2 = Robolectric.buildActivity(ActivityPlayingQueue2.class).setup().get();
        settle();
        // Row 2 goes to the front and rows 0 and 1 move down, so [p, q, r, s] becomes [r, p, q,
        // s]; the unshuffled order must stay B, C, A, D, so each screen edits only its own array.
        drag(list(queue2), 2, 0);
        assertArrayEquals(new long[]{shuffled[2], shuffled[0], shuffled[1], shuffled[3]}, host.service.getQueueIds());
        assertArrayEquals(new long[]{b, c, a, d}, host.service.getUnshuffledQueueIds());
    }

    @Test
    public void theRemoveButtonTakesASongOutOfTheQueueButNotThePlayingOne() throws Exception {
        startPlayingAll();
        Activity queue = openQueueFromMain();
        // Row 1 is B and both arrays lose it; the shuffled array is checked only by length because
        // its order is not known.
        tapRemove(list(queue), 1);
        assertArrayEquals(new long[]{a, c, d}, host.service.getUnshuffledQueueIds());
        assertEquals(3, host.service.getQueueIds().length);
        assertEquals(Arrays.asList("A*", "C", "D"), rows(queue));

        // Row 0 is A, the playing song, so the arrays stay as they were and a toast gives the
        // reason.
        tapRemove(list(queue), 0);
        assertArrayEquals(new long[]{a, c, d}, host.service.getUnshuffledQueueIds());
        assertEquals(queue.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shuffledQueueIsShownAndTheOriginalOrderCanBeReopened() throws Exception {
        startPlayingAll();
        byDescription(main, "Shuffle").performClick();
        Activity queue = openQueueFromMain();
        // With shuffle on, the queue screen shows the link to the shuffled order.
        assertEquals(View.VISIBLE, queue.findViewById(R.id.show_shuffled_queue_layout).getVisibility());

        byText(queue, "Show shuffled queue").performClick();
        Activity queue2 = open(queue, ActivityPlayingQueue2.class);
        ArrayList<String> expected = new ArrayList<>();
        // The expected rows are the service's shuffled ids mapped to titles, in the same order.
        for (long id : host.service.getQueueIds()) expected.add(host.service.findSongById(id).getTitle());
        // The star goes on index 0, so the test expects the playing song A to head the shuffled
        // order.
        expected.set(0, expected.get(0) + "*");
        assertEquals(expected, rows(queue2));

        byText(queue2, "Show original queue").performClick();
        assertEquals(ActivityPlayingQueue.class.getName(), shadowOf(queue2).getNextStartedActivity().getComponent().getClassName());
        // Going back to the original order also finishes the shuffled screen instead of leaving it
        // on the stack.
        assertTrue(queue2.isFinishing());
    }

    @Test
    public void turnShuffleOffFromEitherQueueScreen() throws Exception {
        startPlayingAll();
        byDescription(main, "Shuffle").performClick();
        Activity queue = openQueueFromMain();
        byText(queue, "Turn shuffle off").performClick();
        settle();
        // Turning shuffle off is checked through getRepeatMode, which must read 0 afterwards; the
        // link to the shuffled order then disappears.
        assertEquals(0, host.service.getRepeatMode());
        assertEquals(View.GONE, queue.findViewById(R.id.show_shuffled_queue_layout).getVisibility());

        // Sets mode 3 on the service directly, so the shuffled screen starts in a mode from which
        // its own Turn shuffle off button must bring it back to 0.
        host.service.setRepeatMode(3);
        Activity queue2 = Robolectric.buildActivity(ActivityPlayingQueue2.class).setup().get();
        settle();
        byText(queue2, "Turn shuffle off").performClick();
        assertEquals(0, host.service.getRepeatMode());
        assertTrue(queue2.isFinishing());
    }

    @Test
    public void shareSendsTheWholeQueue() throws Exception {
        startPlayingAll();
        Activity queue = openQueueFromMain();
        byDescription(queue, "Menu").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Robolectric keeps the latest PopupMenu, so its listener is called with the share item
        // directly and the menu is never drawn.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.share));
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser does, so the
        // inner intent is unpacked before its action is checked.
        Intent send = shadowOf(queue).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> expected = new ArrayList<>();
        // Each song's content URI is its id appended to the external audio URI, in queue order A
        // to D.
        for (long id : new long[]{a, b, c, d}) expected.add(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id));
        assertEquals(expected, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void multiSelectRemovesTheSelectedSongsButNeverThePlayingOne() throws Exception {
        startPlayingAll();
        // play order screen: long-press B, tap C, menu "remove from queue"
        Activity queue = openQueueFromMain();
        ListView list = list(queue);
        // Calls the long-press listener directly with B's row, position 1 and B's id; B comes
        // pre-selected in the multi-select screen this starts.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, b);
        Activity select = open(queue, ActivityMultiSelectPlayingQueue.class);
        // Row 2 is C, so with B already selected the header counts 2.
        list(select).getChildAt(2).performClick();
        assertEquals("2 selected", ((TextView) select.findViewById(R.id.header_txt)).getText().toString());
        removeFromQueueMenu(select);
        assertEquals(select.getString(R.string.removed_from_queue), ShadowToast.getTextOfLatestToast());
        // B and C are gone, and A, the playing song, remains with D.
        assertArrayEquals(new long[]{a, d}, host.service.getUnshuffledQueueIds());
        assertEquals(ActivityPlayingQueue.class.getName(), shadowOf(select).getNextStartedActivity().getComponent().getClassName());

        // shuffled order screen: with the playing song selected nothing is removed; without it, the rest goes
        Activity queue2 = Robolectric.buildActivity(ActivityPlayingQueue2.class).setup().get();
        settle();
        ListView list2 = list(queue2);
        // After the removals above only A and D remain; row 0 is long-pressed with A's id.
        list2.getOnItemLongClickListener().onItemLongClick(list2, list2.getChildAt(0), 0, a);
        Activity select2 = open(queue2, ActivityMultiSelectPlayingQueue2.class);
        // Selecting row 1 as well puts the playing song in the selection, so the whole removal is
        // refused and both songs stay.
        list(select2).getChildAt(1).performClick();
        removeFromQueueMenu(select2);
        assertEquals(select2.getString(R.string.currently_playing_song_can_not_be_removed_from_queue), ShadowToast.getTextOfLatestToast());
        assertEquals(2, host.service.getQueueIds().length);
        // Tapping row 0 again deselects it, which leaves only the song that is not playing; this
        // time the removal goes ahead and both arrays end with just A.
        list(select2).getChildAt(0).performClick();
        removeFromQueueMenu(select2);
        assertArrayEquals(new long[]{a}, host.service.getQueueIds());
        assertArrayEquals(new long[]{a}, host.service.getUnshuffledQueueIds());
    }

    /**
     * Opens the screen's Menu popup and fires its remove_from_queue item through the listener
     * Robolectric captured.
     */
    private static void removeFromQueueMenu(Activity select) {
        byDescription(select, "Menu").performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove_from_queue));
    }

    // starts the screen that the activity asked for, with the intent it sent
    private static Activity open(Activity from, Class<? extends Activity> screen) throws Exception {
        // getNextStartedActivity takes the intent off Robolectric's list, so each started screen
        // can be opened only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building with the same intent gives the new screen its extras as if the system had
        // launched it.
        Activity opened = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return opened;
    }

    // the screens poll the service every 200 ms for the playing song
    private static void settle() throws Exception {
        // The 350 ms real-time sleep covers more than one 200 ms poll, and Host.idle runs before
        // and after it so work queued on either side of the wait is handled.
        Host.idle();
        Thread.sleep(350);
        Host.idle();
    }

    private static View byDescription(Activity activity, String description) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException when no view matches, which fails the test at the
        // lookup.
        return views.get(0);
    }

    private static View byText(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    private static ListView list(Activity activity) {
        return findList(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns the first ListView met in child order, or null if there is
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    // the titles of the list's rows; "*" marks the row drawn in the playing-song colour
    private static ArrayList<String> rows(Activity activity) {
        ListView list = list(activity);
        ArrayList<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView is called without a recycled view, so every row, including rows off screen,
            // is inflated fresh and bound by the adapter.
            TextView title = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt1);
            // A row counts as playing only when its title colour exactly equals playingSongColor1.
            boolean playing = title.getCurrentTextColor() == activity.getResources().getColor(R.color.playingSongColor1);
            rows.add(title.getText() + (playing ? "*" : ""));
        }
        return rows;
    }

    private static float[] centre(ListView list, View view) {
        // The rect starts in the view's own coordinates and is shifted into the list's, so its
        // centre is where a touch on the list must land.
        Rect rect = new Rect(0, 0, view.getWidth(), view.getHeight());
        list.offsetDescendantRectToMyCoords(view, rect);
        return new float[]{rect.exactCenterX(), rect.exactCenterY()};
    }

    private static void touch(ListView list, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The events go straight to the list's dispatchTouchEvent, so any touch handling in the
        // list or its rows receives them without the window.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    // the finger holds the row's drag handle and lets it go over another row
    private static void drag(ListView list, int from, int to) throws Exception {
        // img1 is the row's drag handle, and the drag starts from its centre.
        float[] handle = centre(list, list.getChildAt(from).findViewById(R.id.img1));
        float target = centre(list, list.getChildAt(to))[1];
        touch(list, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        // One move halfway between start and target registers as movement before the release over
        // the target row's centre.
        touch(list, MotionEvent.ACTION_MOVE, handle[0], (handle[1] + target) / 2);
        touch(list, MotionEvent.ACTION_UP, handle[0], target);
        settle();
    }

    private static void tapRemove(ListView list, int row) throws Exception {
        float[] remove = centre(list, list.getChildAt(row).findViewById(R.id.remove));
        // A DOWN and an UP at the same point on the remove view act as a tap routed through the
        // list.
        touch(list, MotionEvent.ACTION_DOWN, remove[0], remove[1]);
        touch(list, MotionEvent.ACTION_UP, remove[0], remove[1]);
        settle();
    }
}
