/*
 * Drives a row's action dialogs, handle drags and swipes in the list editor and checks both the
 * rows shown and what the database keeps. Dialog choices go through items() and choose(), which
 * find an entry by its text in the latest AlertDialog, and more() opens a row's menu first.
 * stroke() sends one finger gesture as 62 MotionEvents, advancing the looper clock between them,
 * so drags and swipes run at a set speed.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.calrania.andronome.android.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A row's action menus, dragging by the handle and swiping away. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorRowsTest extends ListEditorHost {
    /** The latest dialog's items. */
    private static List<String> items() {
        ListView items = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            // Cursor items are playlists, read by their title column 1; other entries are menu
            // strings.
            texts.add(item instanceof android.database.Cursor ? ((android.database.Cursor) item).getString(1) : item.toString());
        }
        return texts;
    }

    private static void choose(String item) {
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items().indexOf(item));
        idle();
    }

    private List<String> more(int row) {
        row(row).findViewById(R.id.more).performClick();
        idle();
        return items();
    }

    /** A finger on the list: down at (x, y), moved to (toX, toY) in 60 steps of the given time, then up. */
    private void stroke(float x, float y, float toX, float toY, long stepMillis) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 61; i++) {
            // Event 0 goes down, events 1 to 60 move and event 61 lifts. The step fraction is
            // capped at 1, so the finger lifts where it ended; event 30, for example, sits
            // halfway.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 61 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            float step = Math.min(i, 60) / 60f;
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x + (toX - x) * step, y + (toY - y) * step, 0);
            list().dispatchTouchEvent(event);
            event.recycle();
            // Each event is followed by stepMillis of looper time, so 40 ms steps make a gesture
            // of about 2.5 s and 5 ms steps a quick one.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
        }
        idle();
    }

    private static float centerY(View row) {
        // Uses layout bounds, so a row's translation during an animation is ignored.
        return (row.getTop() + row.getBottom()) / 2f;
    }

    @Test
    public void rowMenusAddRemoveDeleteAndExpand() {
        open(0);
        // Alpha is in no playlist and is not a group, so its menu lacks Remove from list and
        // Expand.
        assertEquals("[Add to list, Delete]", more(0).toString());
        choose("Add to list");
        assertEquals("[Gig]", items().toString());
        choose("Gig");
        assertEquals("[Blues (...) 101/3/2, Coda 103/3/2]", "[" + rows().get(1) + ", " + rows().get(2) + "]");

        assertEquals("[Add to list, Delete, Expand]", more(1).toString());
        choose("Add to list");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ok("Blues set");
        more(1);
        choose("Expand");
        // Expanded members show no tempo, so rows() lists only their titles.
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2, Blues (1), Blues (2), Coda 103/3/2]", rows().toString());
        assertEquals("[Add to list, Delete, Collapse]", more(1).toString());
        choose("Collapse");
        assertEquals(3, rows().size());

        // A long click on Coda's row opens a dialog offering Delete, which ok(null) confirms.
        row(2).findViewById(R.id.container).performLongClick();
        idle();
        choose("Delete");
        ok(null);
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2]", rows().toString());

        open(mGig);
        // Coda left Gig with the deleted song, and Alpha, added above, now appears twice.
        assertEquals("[Alpha 100/3/2, Blues (2) 102/3/2, Alpha 100/3/2]", rows().toString());
        assertEquals("[Add to list, Remove from list, Delete]", more(0).toString());
        // Only the first Alpha entry goes.
        choose("Remove from list");
        assertEquals("[Blues (2) 102/3/2, Alpha 100/3/2]", rows().toString());
        spinner().setSelection(1);
        idle();
        assertEquals("All songs,[Blues set],Gig", lists());
        assertEquals("[Blues (...) 101/3/2]", rows().toString());
        more(0);
        choose("Expand");
        more(1);
        choose("Remove from list");
        more(1);
        choose("Remove from list");  // the group goes with its last song
        assertEquals("[]", rows().toString());
        open(0);
        // Removing from a list keeps the songs: All songs still shows Alpha and the Blues group.
        assertEquals(2, rows().size());
    }

    @Test
    public void dragByTheHandleReordersThePlaylist() {
        ShadowChoreographer.setPaused(true);  // frames on the clock: the drag scrolls on every frame
        // Gig becomes Coda, Alpha, Blues (2), Blues (1): three rows, with the group showing Blues
        // (2)'s tempo.
        Host.database().addSongToPlaylist(mGig, mSongs[1], null);  // the last group holds both Blues
        open(mGig);
        View handle = row(0).findViewById(R.id.drag_handle);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        // Dragging Coda's handle past the bottom of row 2 moves it to the end.
        stroke(x, centerY(row(0)), x, row(2).getBottom() + 20, 40);
        assertEquals("[Alpha 100/3/2, Blues (...) 102/3/2, Coda 103/3/2]", rows().toString());
        // The group is then dragged above row 0 as one unit.
        stroke(x, centerY(row(1)), x, row(0).getTop() - 20, 40);
        assertEquals("[Blues (...) 102/3/2, Alpha 100/3/2, Coda 103/3/2]", rows().toString());
        open(mGig);
        assertEquals("[Blues (...) 102/3/2, Alpha 100/3/2, Coda 103/3/2]", rows().toString());
    }

    @Test
    public void swipeRemovesTheRowFromThePlaylist() {
        Database database = Host.database();
        // Gig now reads Coda, Alpha, Blues (2), Alpha, Blues (1); no two Blues follow each other,
        // so five rows show.
        database.addSongToPlaylist(mGig, mSongs[0], null);
        database.addSongToPlaylist(mGig, mSongs[1], null);
        open(mGig);
        View row = row(1);
        // A quick swipe from the middle to the right edge removes row 1, the first Alpha.
        stroke(row.getWidth() / 2f, centerY(row), row.getWidth(), centerY(row), 5);
        assertEquals("[Coda 103/3/2, Blues (2) 102/3/2, Alpha 100/3/2, Blues (1) 101/3/2]", rows().toString());
        row = row(2);  // the two Blues around it become one group
        stroke(row.getWidth() / 2f, centerY(row), row.getWidth(), centerY(row), 5);
        assertEquals("[Coda 103/3/2, Blues (...) 102/3/2]", rows().toString());
        open(mGig);
        assertEquals("[Coda 103/3/2, Blues (...) 102/3/2]", rows().toString());
        // Swipes remove entries from Gig only; all three song rows stay.
        open(0);
        assertEquals(3, rows().size());
    }
}
