package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calrania.andronome.android.database.Database;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Jobs 12-17: the list editor opens a list, returns a song, switches lists, adds, edits and searches. */
@RunWith(RobolectricTestRunner.class)
public class ListEditorTest {
    final long[] mSongs = new long[4];
    long mGig;
    ListEditor mEditor;

    /** Songs Alpha, Blues (1), Blues (2) and Coda; the playlist Gig holds Coda, Alpha, Blues (2). */
    @Before
    public void seed() {
        Database database = Host.database();
        String[] titles = {"Alpha", "Blues (1)", "Blues (2)", "Coda"};
        for (int i = 0; i < 4; i++) mSongs[i] = database.addSong(titles[i], 100 + i, 3, 2, false);
        mGig = database.addPlaylist("Gig");
        for (int i : new int[] {3, 0, 2}) database.addSongToPlaylist(mGig, mSongs[i], null);
        database.close();
    }

    ListEditor open(long list) {
        Intent intent = new Intent().putExtra("list_id", list).putExtra("song_id", 0L);
        mEditor = Robolectric.buildActivity(ListEditor.class, intent).setup().get();
        idle();
        return mEditor;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    RecyclerView list() {
        return (RecyclerView) mEditor.findViewById(R.id.list);
    }

    /** The rows shown, top down: their text1 (and for groups their tempo, beats and subdivision). */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView tempo = (TextView) row.findViewById(R.id.text2);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText()
                    + (tempo == null ? "" : " " + tempo.getText() + "/" + ((TextView) row.findViewById(R.id.text3)).getText()
                    + "/" + ((TextView) row.findViewById(R.id.text4)).getText()));
        }
        return rows;
    }

    View row(int position) {
        return list().getChildAt(position);
    }

    Spinner spinner() {
        Toolbar bar = (Toolbar) mEditor.findViewById(android.support.v7.appcompat.R.id.action_bar);
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof Spinner) return (Spinner) bar.getChildAt(i);
        }
        return null;
    }

    /** The spinner's entries, the selected one in brackets. */
    String lists() {
        Spinner spinner = spinner();
        SpinnerAdapter adapter = spinner.getAdapter();
        StringBuilder lists = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            String title = ((Cursor) adapter.getItem(i)).getString(1);
            lists.append(i == spinner.getSelectedItemPosition() ? "[" + title + "]" : title).append(i + 1 < adapter.getCount() ? "," : "");
        }
        return lists.toString();
    }

    void menu(int item) {
        shadowOf(mEditor).clickMenuItem(item);
        idle();
    }

    /** Answers the latest dialog: types the name, if any, and presses OK. */
    static void ok(String name) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) dialog.findViewById(name == null ? View.NO_ID : R.id.new_name);
        if (field == null && name != null) field = (EditText) dialog.findViewById(R.id.listname);
        if (name != null) field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    long[] result() {
        Intent data = shadowOf(mEditor).getResultIntent();
        return new long[] {shadowOf(mEditor).getResultCode(), data.getLongExtra("list_id", -1), data.getLongExtra("song_id", -1)};
    }

    @Test
    public void opensAllSongsGroupedOrAPlaylistInItsOrder() {
        open(0);
        assertEquals("[Alpha 100/3/2, Blues (...) 101/3/2, Coda 103/3/2]", rows().toString());
        assertEquals("[All songs],Gig", lists());
        open(mGig);
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());
        assertEquals("All songs,[Gig]", lists());
    }

    @Test
    public void tapOnASongOrUpReturnsIt() {
        open(mGig);
        row(1).findViewById(R.id.container).performClick();
        assertEquals("[-1, " + mGig + ", " + mSongs[0] + "]", java.util.Arrays.toString(result()));
        open(0);
        menu(android.R.id.home);
        assertEquals("[-1, 0, 0]", java.util.Arrays.toString(result()));
    }

    @Test
    public void spinnerSwitchesTheList() {
        open(0);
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
        ok("Encore");
        assertEquals("All songs,Encore,[Gig]", lists());
        mEditor.findViewById(R.id.fab_add_create_button).performClick();
        ok("Dawn");
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2, Dawn 0/1/1]", rows().toString());
        menu(R.id.add_create);
        ok("Echo");
        assertEquals(5, rows().size());
    }

    @Test
    public void playlistMenuSortsRenamesAndDeletes() {
        open(0);
        for (int item : new int[] {R.id.sort, R.id.edit, R.id.delete_list, R.id.delete_list_and_songs}) {
            ShadowAlertDialog.reset();
            menu(item);
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
        open(mGig);
        menu(R.id.sort);
        ok(null);
        assertEquals("[Alpha 100/3/2, Blues (2) 102/3/2, Coda 103/3/2]", rows().toString());
        menu(R.id.edit);
        ok("Set");
        assertEquals("All songs,[Set]", lists());
        menu(R.id.delete_list);
        ok(null);
        assertEquals("[All songs]", lists());
        assertEquals(3, rows().size());

        Database database = Host.database();
        long other = database.addPlaylist("Other");
        database.addSongToPlaylist(other, mSongs[0], null);
        database.addSongToPlaylist(other, mSongs[1], null);
        long tour = database.addPlaylist("Tour");
        database.addSongToPlaylist(tour, mSongs[1], null);
        database.addSongToPlaylist(tour, mSongs[3], null);
        open(other);
        menu(R.id.delete_list_and_songs);
        ok(null);
        assertEquals("[All songs],Tour", lists());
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
        assertEquals("[Coda 103/3/2]", rows().toString());
        search.collapseActionView();
        idle();
        assertEquals("[Coda 103/3/2, Alpha 100/3/2, Blues (2) 102/3/2]", rows().toString());

        search.expandActionView();
        view.setQuery("Blues (1", false);
        idle();
        assertEquals("[Blues (1) 101/3/2]", rows().toString());
        assertEquals(mEditor.getString(R.string.toast_search_all), ShadowToast.getTextOfLatestToast());
    }
}
