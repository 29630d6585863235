/*
 * Checks rules of the database, the sound sequence and the audio engine directly, without the main
 * activity. The database test runs one handle through adds, a refused delete and a move, and reads
 * the playlist order back. The Sequence test loads sounds through a View's resources, and one of
 * those resources is overridden to serve a WAV built in memory. The Enginome test runs the engine
 * on Host's clock and compares the captured samples with the scaled sound.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioTrack;
import android.view.View;

import com.calrania.andronome.android.database.Database;
import com.calrania.andronome.android.enginome.Enginome;
import com.calrania.andronome.android.enginome.Sequence;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** What Database keeps, orders and refuses, which sounds Sequence takes, how Enginome mixes. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void databaseKeepsOneSongPerTitleTheLastPresetAndAppendsAfterMovedSongs() {
        Database database = Host.database();
        long alpha = database.addSong("Alpha", 60, 4, 1, false);
        // Adding an existing title returns the same id and keeps the first values, read back as
        // 60, 4, 1 and 0.
        assertEquals(alpha, database.addSong("Alpha", 90, 3, 2, true));
        assertArrayEquals(new int[] {60, 4, 1, 0}, Host.preset(alpha));
        long gig = database.addPlaylist("Gig");
        // Playlist names match without regard to case, so "gig" returns the id of Gig.
        assertEquals(gig, database.addPlaylist("gig"));

        Cursor last = database.getSongCursor(0L, alpha);
        // Deleting the only song in list 0 is refused: the returned cursor still holds Alpha and
        // has one row.
        Cursor kept = database.deleteSong(last);
        assertEquals(alpha, database.getSongId(kept));
        assertEquals(1, kept.getCount());

        long bravo = database.addSong("Bravo", 60, 4, 1, false);
        database.addSongToPlaylist(gig, alpha, null);
        database.addSongToPlaylist(gig, bravo, null);
        // Alpha moves from order 1.0 to 2.5, behind Bravo at 2.0; adding Alpha again creates a
        // second entry at 3.5, one past the largest order.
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
        // Slot 1 names a drawable rather than a raw sound and gives null, while slot 0 yields
        // met1's samples.
        assertNull(sequence.sample(0, 1));
        assertEquals(60, sequence.tempo(0));  // a song made without a tempo keeps the one playing

        // 66150 samples are 1.5 s at 44100 Hz; the values count 0 to 999, so any truncation shows
        // in the compared array.
        short[] tone = new short[66150];  // a sound of 1.5 s keeps what fits in the first read
        for (int i = 0; i < tone.length; i++) tone[i] = (short) (i % 1000);
        // This is the 44-byte WAV header: RIFF size 36 plus the data bytes, PCM format 1, one
        // channel, 44100 Hz, 88200 bytes a second, block align 2, 16 bits.
        final ByteBuffer wav = ByteBuffer.allocate(44 + 2 * tone.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 2 * tone.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * tone.length).asShortBuffer().put(tone);
        final Resources resources = view.getResources();
        // Every raw id opened through this view's resources returns the in-memory WAV.
        View longSound = new View(RuntimeEnvironment.getApplication()) {
            @Override
            public Resources getResources() {
                return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(wav.array());
                    }
                };
            }
        };
        sequence = new Sequence(new int[][] {{1}}, new float[] {1f}, new Runnable[1], 1, longSound);
        // Only the first read is kept: 88200 bytes less the 44-byte header leave 44078 samples of
        // the tone.
        assertArrayEquals(Arrays.copyOf(tone, (88200 - 44) / 2), sequence.sample(0, 0));
    }

    @Test
    public void enginomeLetsAQuietSoundRingOutAndReleasesTheTrackWhenStopped() throws Exception {
        Host host = new Host();
        View view = new View(RuntimeEnvironment.getApplication());
        // Eight ticks carry met1 only on the first, at volume 0.1.
        Sequence sequence = new Sequence(new int[][] {{R.raw.met1}, {}, {}, {}, {}, {}, {}, {}}, new float[] {0.1f}, new Runnable[8], 24, view);
        sequence.tempo(240);  // ticks of 459 samples, shorter than the sound
        Enginome engine = new Enginome(sequence, view);
        for (int i = 0; i < 100 && engine.isStarted(); i++) host.run(10);  // the constructor's run winds down
        engine.start();
        short[] sound = Host.sound(R.raw.met1);
        short[] pcm = {};
        for (int i = 0; i < 100 && (pcm.length < sound.length || pcm[1] == 0); i++) {  // until the new track has played it
            host.run(50);
            pcm = host.pcm();
        }
        engine.stop();
        host.run(100);
        // Volume 0.1 scales each sample as sound * 100 / 1000 in integer arithmetic, so 1234
        // becomes 123; the whole sound is heard even though a tick lasts only 459 samples.
        for (int i = 0; i < sound.length; i++) assertEquals("sample " + i, sound[i] * 100 / 1000, pcm[i]);
        // After stop the track is released, which leaves it uninitialized.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, host.mTrack.getState());
    }
}
