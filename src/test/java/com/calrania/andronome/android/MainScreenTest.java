/*
 * Exercises the Andronome main screen: presets stored by seed(), the metronome sound checked
 * sample by sample through Host, and taps, swipes, keys and keypads that change the preset. Each
 * test seeds a song if it needs one, then start() builds and resumes the activity and idles the
 * main looper. finish() tears the activity down afterwards. Sound checks rest on Host.run(), which
 * advances the looper clock and waits for the audio thread, and on Host.pcm(), which holds only
 * the latest track's samples.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calrania.andronome.android.database.Database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** Open, play, tempo, time signature, subdivision and lock on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own Host, whose constructor
     * registers it as audio listener.
     */
    private final Host mHost = new Host();
    private ActivityController<Andronome> mController;
    private Andronome mActivity;

    private Andronome start() {
        mController = Robolectric.buildActivity(Andronome.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return mActivity = mController.get();
    }

    @After
    public void finish() {
        // Tests that never called start() have nothing to tear down.
        if (mController != null) mController.pause().stop().destroy();
    }

    private TextView view(int id) {
        return (TextView) mActivity.findViewById(id);
    }

    private void click(int... ids) {
        for (int id : ids) {
            view(id).performClick();
            // Idling after each click lets one press finish before the next.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long seed(int tempo, int beats, int subdivision) {
        Database database = Host.database();
        // An empty title and no lock; the id lets tests read the preset back through
        // Host.preset().
        long id = database.addSong("", tempo, beats, subdivision, false);
        database.close();
        return id;
    }

    /**
     * Plays the started metronome for the given time and checks ticks from..to of the given
     * length: the accent on every n-th, the other sound between.
     */
    private void assertTicks(long millis, int from, int to, int length, int every, int other) throws Exception {
        assertTrue(mActivity.isStarted());
        // Passing the background view makes run() collect the flash colours.
        mHost.run(millis, mActivity.findViewById(R.id.background));
        short[] pcm = mHost.pcm();
        for (int tick = from; tick < to; tick++) {
            // Tick n starts at sample n * length; for example, tick 4 of 22050 samples starts at
            // 88200. With every = 4, ticks 0 and 4 must carry the accent met1.
            assertTrue("tick " + tick, Host.plays(pcm, tick, length, tick % every == 0 ? R.raw.met1 : other));
        }
    }

    @Test
    public void firstStartMakesOnePresetAndARestartReopensIt() {
        start();
        assertEquals(1, ((ViewPager) mActivity.findViewById(R.id.preset_pager)).getAdapter().getCount());
        // Without stored songs, the first start makes one preset at 60, shown padded to three
        // characters.
        assertEquals(" 60", view(R.id.text_tempo).getText().toString());
        assertEquals("A", view(R.id.button_signature).getText().toString());
        assertEquals("P", view(R.id.button_subdivision).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.usage_overlay).getVisibility());
        mController.pause().stop().destroy();

        start();
        assertEquals(1, Host.database().getSongCursor().getCount());
        assertEquals(" 60", view(R.id.text_tempo).getText().toString());
        // The usage overlay shows only on the very first start.
        assertEquals(View.GONE, view(R.id.usage_overlay).getVisibility());
    }

    @Test
    public void tapPlaysAccentsAndBeatsThenPausesAndStops() throws Exception {
        seed(120, 4, 1);
        start();
        View tempo = view(R.id.text_tempo);

        Host.tap(tempo);
        // At 120 bpm a beat lasts 22050 samples, so 3500 ms covers ticks 0 to 7, with the accent
        // on ticks 0 and 4.
        assertTicks(3500, 0, 8, 22050, 4, R.raw.met2);
        assertTrue(mHost.flashes.contains(mActivity.getResources().getColor(R.color.bright_red)));
        assertTrue(mHost.flashes.contains(mActivity.getResources().getColor(R.color.red)));

        Host.tap(tempo);
        assertTrue(mActivity.isPaused());
        mHost.run(1000);
        short[] pcm = mHost.pcm();
        // A second later, the last whole beat in the track is silent.
        assertTrue(Host.silent(pcm, pcm.length / 22050 - 1, 22050));
        mHost.run(600);
        // 1600 ms after the pause, the metronome has stopped.
        assertFalse(mActivity.isStarted());

        mHost.run(1000);
        Host.tap(tempo);
        assertTicks(2000, 0, 4, 22050, 4, R.raw.met2);  // the restart after a pause sounds from beat 1

        Host.tap(tempo);  // a pause, then the play key stops and starts again before it runs out
        int play = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
        mActivity.onKeyDown(play, new KeyEvent(KeyEvent.ACTION_DOWN, play));
        mHost.run(50);
        assertFalse(mActivity.isStarted());
        mActivity.onKeyDown(play, new KeyEvent(KeyEvent.ACTION_DOWN, play));
        assertTicks(2000, 0, 4, 22050, 4, R.raw.met2);
        // A press held for 1000 ms stops the playing metronome.
        Host.press(tempo, 1000);
        mHost.run(50);
        assertFalse(mActivity.isStarted());

        int[] keys = {KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE};
        for (int i = 0; i < keys.length; i++) {
            mActivity.onKeyDown(keys[i], new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            mHost.run(50);
            // The three keys alternate: center starts, headset hook stops, play/pause starts
            // again.
            assertEquals(i % 2 == 0, mActivity.isStarted());
        }
        mActivity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        mHost.run(50);
        assertFalse(mActivity.isStarted());
    }

    @Test
    public void tempoFollowsFlingDragTapsAndKeypad() throws Exception {
        long id = seed(60, 1, 1);
        start();
        TextView tempo = view(R.id.text_tempo);

        // 200 px in 10 ms steps is fast enough to fling, raising the tempo above 80 and storing
        // it.
        Host.swipeUp(tempo, 200, 10);
        int flung = Host.preset(id)[0];
        assertTrue(flung > 80);
        assertEquals(String.format("%3d", flung), tempo.getText().toString());

        Host.swipeUp(tempo, 60, 300);
        // The slow 60 px drag in 300 ms steps adds exactly 2.
        assertEquals(flung + 2, Host.preset(id)[0]);

        mHost.run(2000);
        long first = Host.tap(tempo), last = 0;
        for (int i = 1; i < 3; i++) {
            // Each tap lands 500 ms after the one before, measured from the first tap's down time,
            // minus what tap() already idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first + 500 * i - SystemClock.uptimeMillis()));
            last = Host.tap(tempo);
        }
        // Three taps span two intervals; for example, 1000 ms gives 60000 * 2 / 1000 = 120 bpm.
        int tapped = (int) (60000 * 2 / (last - first));  // the host's frames may delay a tap by a few ms
        assertTrue(tapped > 110);
        assertEquals(String.valueOf(tapped), tempo.getText().toString());
        mController.pause();
        // Pausing the activity stores the tapped tempo.
        assertEquals(tapped, Host.preset(id)[0]);
        mController.resume();

        String[][] typed = {{"1", "3", "0"}, {"3", "0", "0"}, {"1", "0"}};
        // Typed 300 ends at 240 and typed 10 at 20.
        int[] tempos = {130, 240, 20};
        int[] digits = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3};
        click(R.id.button_keypad);
        for (int i = 0; i < typed.length; i++) {
            for (String digit : typed[i]) click(digits[Integer.parseInt(digit)]);
            // The check comes after 1.5 s of looper time, once the typed number has taken effect.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertEquals(String.format("%3d", tempos[i]), tempo.getText().toString());
            assertEquals(tempos[i], Host.preset(id)[0]);
        }
    }

    @Test
    public void tapsTooCloseOrTooFarApartLeaveTheTempo() {
        long id = seed(60, 1, 1);
        start();
        TextView tempo = view(R.id.text_tempo);
        for (long gap : new long[] {200, 1600}) {  // the second tap is ignored, or too late to count
            for (int i = 0; i < 2; i++) {
                Host.tap(tempo);
                // tap() already idles 50 ms, so the two taps start gap ms apart.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(gap - 50));
            }
            assertEquals(" 60", tempo.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        }
        assertEquals(60, Host.preset(id)[0]);
    }

    @Test
    public void signatureKeypadSetsBeatsAndAccents() throws Exception {
        long id = seed(240, 1, 1);
        start();
        click(R.id.button_signature, R.id.button_7_4);
        assertEquals("G", view(R.id.button_signature).getText().toString());
        // The chosen key turns green.
        assertEquals(mActivity.getResources().getColor(R.color.green), ((Button) view(R.id.button_7_4)).getCurrentTextColor());
        assertEquals(7, Host.preset(id)[1]);

        Host.tap(view(R.id.text_tempo));
        // At 240 bpm a beat is 11025 samples; ticks 7 to 14 are the second 7/4 bar, accented at 7
        // and 14.
        assertTicks(4000, 7, 15, 11025, 7, R.raw.met2);
    }

    @Test
    public void subdivisionKeypadPutsSubdivisionsBetweenBeats() throws Exception {
        long id = seed(240, 1, 1);
        start();
        click(R.id.button_subdivision, R.id.button_triplets);
        assertEquals("R", view(R.id.button_subdivision).getText().toString());
        assertEquals(3, Host.preset(id)[2]);

        Host.tap(view(R.id.text_tempo));
        // Triplets split each 11025-sample beat into three ticks of 3675. Ticks 12 to 17 are beats
        // 4 and 5, accented at 12 and 15 with met3 between.
        assertTicks(2000, 12, 18, 3675, 3, R.raw.met3);
    }

    @Test
    public void lockRefusesKeypadsAndGestures() {
        long id = seed(60, 1, 1);
        start();
        click(R.id.button_lock);  // hidden in version A: clicked behind the gate
        assertEquals("Y", view(R.id.button_lock).getText().toString());
        assertEquals(1, Host.preset(id)[3]);

        click(R.id.button_signature);
        assertEquals(mActivity.getString(R.string.toast_locked), ShadowToast.getTextOfLatestToast());
        // A locked preset also disables the signature keypad.
        assertFalse(mActivity.findViewById(R.id.signature_keypad).isEnabled());
        Host.swipeUp(view(R.id.text_tempo), 200, 10);
        // The same swipe that raised the tempo above 80 in the fling test leaves all four values
        // unchanged here.
        assertArrayEquals(new int[] {60, 1, 1, 1}, Host.preset(id));
    }
}
