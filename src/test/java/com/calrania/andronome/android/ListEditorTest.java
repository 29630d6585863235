/*
 * Covers what ListEditor shows and does for a whole list: the rows of each list, the result
 * returned to the caller, the toolbar spinner, the add buttons and menu items, the playlist menu
 * and search. Each test opens a list through open(), acts through views, menu() or ok(), and
 * compares rows() and lists() with the seeded songs.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.calrania.andronome.android.database.Database;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/** The list editor opens a list, returns a song, switches lists, adds, edits and searches. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorTest extends ListEditorHost {
    @Test
    public void opensAllSongsGroupedOrAPlaylistInItsOrder() {
        open(0);
        // All songs joins Blues (1) and Blues (2) into one group row, shown with Blues (1)'s tempo
        // 101.
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2, Coda 103/3/2]", rows().toString());
        assertEquals("[All songs],Gig", lists());
        open(mGig);
        // A playlist keeps its stored order, Coda first.
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());
        assertEquals("All songs,[Gig]", lists());

        Database database = Host.database();
        long mix = database.addPlaylist("Mix");
        for (int i : new int[] {1, 0, 2}) database.addSongToPlaylist(mix, mSongs[i], null);
        open(mix);  // versions of a song group only when they follow each other
        assertEquals("[Blues (1) 101/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());
    }

    @Test
    public void tapOnASongOrUpReturnsIt() {
        open(mGig);
        row(1).findViewById(R.id.container).performClick();
        // Row 1 of Gig is Alpha, so the result is RESULT_OK (-1) with Gig's id and Alpha's id.
        assertEquals("[-1, " + mGig + ", " + mSongs[0] + "]", java.util.Arrays.toString(result()));
        open(0);
        menu(android.R.id.home);
        // Up from All songs returns list 0 and song 0 with the same result code.
        assertEquals("[-1, 0, 0]", java.util.Arrays.toString(result()));
    }

    @Test
    public void spinnerSwitchesTheList() {
        open(0);
        // Entry 1 after All songs is Gig, so its stored order shows.
        spinner().setSelection(1);
        idle();
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());
    }

    @Test
    public void addButtonMakesListsAndSongs() {
        open(mGig);
        mEditor.findViewById(R.id.fab_add).performClick();
        idle();
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.fab_add_list_button).getVisibility());
        assertEquals(View.VISIBLE, mEditor.findViewById(R.id.fab_add_create_label).getVisibility());
        mEditor.findViewById(R.id.fab_add_list_button).performClick();
        ok("\"Encore\"");
        menu(R.id.add_list);
        ok("\"Encore\"");  // a name is stored without double quotes, and once
        // Making a list keeps Gig selected.
        assertEquals("All songs,Encore,[Gig]", lists());
        mEditor.findViewById(R.id.fab_add_create_button).performClick();
        ok("\"Dawn\"");
        // A new song joins the open playlist and shows tempo 0, 1 beat and subdivision 1.
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2, Dawn 0/1/1]", rows().toString());
        menu(R.id.add_create);
        ok("\"Dawn\"");
        // The second Dawn adds a fifth row to Gig, yet All songs below lists Dawn once, so no
        // second song is made.
        assertEquals(5, rows().size());
        open(0);
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2, Coda 103/3/2, Dawn 0/1/1]", rows().toString());
    }

    @Test
    public void playlistMenuSortsRenamesAndDeletes() {
        open(0);
        for (int item : new int[] {R.id.sort, R.id.edit, R.id.delete_list, R.id.delete_list_and_songs}) {
            ShadowAlertDialog.reset();
            menu(item);
            // In All songs each of these items opens no dialog; reset() clears the previous one,
            // so the assert sees only this item's.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        Database database = Host.database();
        database.addSongToPlaylist(mGig, mSongs[0], null);
        open(mGig);
        menu(R.id.sort);
        ok(null);
        // Sort orders Gig by title, putting the two Alpha entries side by side.
        assertEquals("[Alpha 100/3/2, Alpha 100/3/2, Blues (2) 102/3/2, Coda 103/3/2]", rows().toString());
        android.database.Cursor sorted = database.getSongCursor(mGig);
        for (int i = 0; sorted.moveToPosition(i); i++) assertEquals(i + 1, database.getOrder(sorted), 0.0);  // each entry its own
        menu(R.id.edit);
        ok("Set");
        assertEquals("All songs,[Set]", lists());
        menu(R.id.delete_list);
        ok(null);
        assertEquals("[All songs]", lists());
        // Deleting the list keeps its songs.
        assertEquals(3, rows().size());

        long other = database.addPlaylist("Other");
        database.addSongToPlaylist(other, mSongs[0], null);
        database.addSongToPlaylist(other, mSongs[1], null);
        long tour = database.addPlaylist("Tour");
        database.addSongToPlaylist(tour, mSongs[1], null);
        database.addSongToPlaylist(tour, mSongs[3], null);
        // Alpha is only in Other, while Blues (1) is also in Tour.
        open(other);
        menu(R.id.delete_list_and_songs);
        ok(null);
        assertEquals("[All songs],Tour", lists());
        // Deleting Other with its songs drops Alpha but keeps Blues (1), which Tour still holds,
        // and the editor falls back to All songs.
        assertEquals("[Blues (...) 101/3/2, Coda 103/3/2]", rows().toString());
    }

    @Test
    public void searchFiltersTheListOrFallsBackToAllSongs() {
        open(mGig);
        android.view.MenuItem search = ((Toolbar) mEditor.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(R.id.search);
        search.expandActionView();
        SearchView view = (SearchView) search.getActionView();
        view.setQuery("Co", false);
        idle();
        // Co matches only Coda in Gig.
        assertEquals("[Coda 103/3/2]", rows().toString());
        view.setQuery("Blues (1", false);
        idle();
        // No song in Gig matches Blues (1, so the search falls back to all songs and says so in a
        // toast.
        assertEquals("[Blues (1) 101/3/2]", rows().toString());
        assertEquals(mEditor.getString(R.string.toast_search_all), ShadowToast.getTextOfLatestToast());
        view.setQuery("Blues", false);  // after the fallback a match in the list shows the list's
        idle();
        assertEquals("[Blues (2) 102/3/2]", rows().toString());
        search.collapseActionView();
        idle();
        // Closing the search restores Gig's rows in their order.
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());

        search.expandActionView();
        view.setQuery("Blues (1", false);
        idle();
        search.collapseActionView();  // closing after a fallback shows all songs
        idle();
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2, Coda 103/3/2]", rows().toString());
    }
}
