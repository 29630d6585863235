package com.calrania.andronome.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.database.Cursor;
import android.view.View;

import com.calrania.andronome.android.database.Database;
import com.calrania.andronome.android.enginome.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the jobs: what Database keeps, orders and refuses, and which sounds Sequence takes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void databaseKeepsOneSongPerTitleTheLastPresetAndAppendsAfterMovedSongs() {
        Database database = Host.database();
        long alpha = database.addSong("Alpha", 60, 4, 1, false);
        assertEquals(alpha, database.addSong("Alpha", 90, 3, 2, true));
        assertArrayEquals(new int[] {60, 4, 1, 0}, Host.preset(alpha));
        long gig = database.addPlaylist("Gig");
        assertEquals(gig, database.addPlaylist("gig"));

        Cursor last = database.getSongCursor(0L, alpha);
        Cursor kept = database.deleteSong(last);
        assertEquals(alpha, database.getSongId(kept));
        assertEquals(1, kept.getCount());

        long bravo = database.addSong("Bravo", 60, 4, 1, false);
        database.addSongToPlaylist(gig, alpha, null);
        database.addSongToPlaylist(gig, bravo, null);
        database.moveSongInPlaylist(gig, alpha, 1.0, 2.5);
        database.addSongToPlaylist(gig, alpha, null);
        Cursor songs = database.getSongCursor(gig);
        double[] orders = new double[songs.getCount()];
        for (int i = 0; songs.moveToPosition(i); i++) orders[i] = database.getOrder(songs);
        assertArrayEquals(new double[] {2.0, 2.5, 3.5}, orders, 0.0);
    }

    @Test
    public void sequenceTakesOnlyWavsItCanPlayAndKeepsItsTempoForNone() throws Exception {
        View view = new View(RuntimeEnvironment.getApplication());
        Sequence sequence = new Sequence(new int[][] {{R.raw.met1, R.drawable.metronome}}, new float[] {1f}, new Runnable[1], 1, view);
        assertArrayEquals(Host.sound(R.raw.met1), sequence.sample(0, 0));
        assertNull(sequence.sample(0, 1));
        assertEquals(60, sequence.tempo(0));  // a song made without a tempo keeps the one playing
    }
}
