/*
 * Base for the list editor tests. Before each test, seed() stores four songs and the playlist Gig.
 * open() then starts ListEditor on a list id, and every helper acts on that latest activity
 * through mEditor. The main looper runs on a paused clock, so each action that posts work is
 * followed by idle(). rows(), row(), spinner() and lists() read what is shown, while ok(), menu()
 * and result() answer dialogs, press menu items and read the result.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.calrania.andronome.android.database.Database;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The list editor on songs Alpha, Blues (1), Blues (2) and Coda and the playlist Gig, and its helpers. */
abstract class ListEditorHost {
    /**
     * Ids of Alpha, Blues (1), Blues (2) and Coda in that order; tests pick songs by these
     * indices.
     */
    final long[] mSongs = new long[4];
    long mGig;
    /**
     * Set by open(); the helpers act on whichever activity was opened last.
     */
    ListEditor mEditor;

    /** Songs Alpha, Blues (1), Blues (2) and Coda; the playlist Gig holds Coda, Alpha, Blues (2). */
    @Before
    public void seed() {
        Database database = Host.database();
        String[] titles = {"Alpha", "Blues (1)", "Blues (2)", "Coda"};
        // Tempos 100 to 103 make each song recognisable in rows(), e.g. Blues (2) shows as
        // 102/3/2; all four get 3 beats, subdivision 2 and no lock.
        for (int i = 0; i < 4; i++) mSongs[i] = database.addSong(titles[i], 100 + i, 3, 2, false);
        mGig = database.addPlaylist("Gig");
        // Indices 3, 0, 2 store Coda, Alpha, Blues (2) in that order, which the tests expect back
        // for Gig.
        for (int i : new int[] {3, 0, 2}) database.addSongToPlaylist(mGig, mSongs[i], null);
        database.close();
    }

    ListEditor open(long list) {
        Intent intent = new Intent().putExtra("list_id", list).putExtra("song_id", 0L);
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // work it posted run.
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
        // Only attached child views count, so rows scrolled off screen are not listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = row(i);
            // A row without text2, such as a song shown inside an expanded group, adds just its
            // title.
            TextView tempo = (TextView) row.findViewById(R.id.text2);
            rows.add(((TextView) row.findViewById(R.id.text1)).getText()
                    + (tempo == null ? "" : " " + tempo.getText() + "/" + ((TextView) row.findViewById(R.id.text3)).getText()
                    + "/" + ((TextView) row.findViewById(R.id.text4)).getText()));
        }
        return rows;
    }

    /** The row shown at this place, top down. */
    View row(int position) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) rows.add(list().getChildAt(i));
        // Child order need not match the screen while a row is dragged or swiped, so rows are
        // sorted by getY, which includes the view's translation.
        rows.sort((a, b) -> Float.compare(a.getY(), b.getY()));
        return rows.get(position);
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
            // Column 1 of each adapter cursor row is read as the list's title.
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
        // Works on whichever dialog showed last, framework or support AlertDialog; each has its
        // own getButton, hence the two casts when OK is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name != null) {
            // Naming dialogs carry either a new_name or a listname field; whichever is found gets
            // the text.
            View field = dialog.findViewById(R.id.new_name);
            ((EditText) (field != null ? field : dialog.findViewById(R.id.listname))).setText(name);
        }
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
        idle();
    }

    long[] result() {
        Intent data = shadowOf(mEditor).getResultIntent();
        // Gives the result code, list_id and song_id; the ids default to -1 when missing, and a
        // result code of -1 is Activity.RESULT_OK.
        return new long[] {shadowOf(mEditor).getResultCode(), data.getLongExtra("list_id", -1), data.getLongExtra("song_id", -1)};
    }
}
