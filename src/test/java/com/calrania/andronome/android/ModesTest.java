/*
 * Drives the modes screen under Robolectric and checks its radio and spinner state and the result
 * it returns, then plays the main activity in a chosen mode and inspects the recorded samples. The
 * play helper follows a fixed order. It seeds one preset before the main activity is built, then
 * takes the intent the mode menu item started and builds the modes screen from it. Finally it
 * feeds that screen's result back to the main activity and starts playback. The After hook tears
 * down the main activity only when a test built one, so the screen-only test needs no teardown.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.calrania.andronome.android.database.Database;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The modes screen, and what each mode plays once its result is back. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Each test instance has its own Host; play runs it for the given milliseconds and then reads
     * back its samples.
     */
    private final Host mHost = new Host();
    private ActivityController<Andronome> mMain;

    @After
    public void finish() {
        // mMain stays null in the screen-only test, so the guard skips tearing down an activity
        // that was never built.
        if (mMain != null) mMain.pause().stop().destroy();
    }

    /**
     * Slots 0-2 hold the checked flags of the three mode radio buttons and slots 3-4 the enabled
     * flags of the count-off and ghost spinners, so one string comparison shows that a mode
     * enables only its own spinner.
     */
    private static boolean[] state(ModesDialog dialog) {
        int[] ids = {R.id.normal, R.id.count_off, R.id.ghost};
        boolean[] state = new boolean[5];
        for (int i = 0; i < 3; i++) state[i] = ((RadioButton) dialog.findViewById(ids[i])).isChecked();
        state[3] = dialog.findViewById(R.id.count_off_bars).isEnabled();
        state[4] = dialog.findViewById(R.id.ghost_bars).isEnabled();
        return state;
    }

    /**
     * The leading field is the result code, and -1 there is Activity.RESULT_OK; a -1 in any later
     * field would mean that extra was missing.
     */
    private static String result(ModesDialog dialog) {
        ShadowActivity shadow = shadowOf(dialog);
        Intent data = shadow.getResultIntent();
        return shadow.getResultCode() + " " + data.getIntExtra("mode", -1) + " " + data.getIntExtra("count_off_bars", -1)
                + " " + data.getIntExtra("ghost_bars", -1) + " " + data.getIntExtra("sound_pack", -1);
    }

    @Test
    public void screenShowsItsValuesAndReturnsTheChoice() {
        ModesDialog bare = Robolectric.buildActivity(ModesDialog.class).setup().get();
        assertEquals("[true, false, false, false, false]", java.util.Arrays.toString(state(bare)));
        bare.finish();  // back: Robolectric's onBackPressed skips the activity's own finish()
        // With no extras the screen returns mode 0, four count-off bars, four ghost bars and sound
        // pack 0.
        assertEquals("-1 0 4 4 0", result(bare));

        // Mode 1 with 2 count-off bars checks the second radio button and enables only the
        // count-off spinner, while the spinner for the sound shows pack 5.
        Intent intent = new Intent().putExtra("mode", 1).putExtra("count_off_bars", 2).putExtra("ghost_bars", 3).putExtra("sound_pack", 5);
        ModesDialog dialog = Robolectric.buildActivity(ModesDialog.class, intent).setup().get();
        assertEquals("[false, true, false, true, false]", java.util.Arrays.toString(state(dialog)));
        assertEquals(5, ((Spinner) dialog.findViewById(R.id.sound)).getSelectedItemPosition());
        // Switching to ghost moves the check and swaps the enabled spinner, yet the count-off
        // value 2 still comes back in the result.
        dialog.findViewById(R.id.ghost).performClick();
        assertEquals("[false, false, true, false, true]", java.util.Arrays.toString(state(dialog)));
        // The home item returns the current choice as well: mode 2, 2 count-off bars, 3 ghost
        // bars, pack 5.
        shadowOf(dialog).clickMenuItem(android.R.id.home);
        assertEquals("-1 2 2 3 5", result(dialog));
    }

    /** Starts the main screen on one 240 bpm 4/4 preset, sets a mode on the modes screen and plays. */
    private short[] play(int mode, int bars, long millis) throws Exception {
        // The row must exist before the main activity's setup so that the pager starts on it.
        Database database = Host.database();
        database.addSong("", 240, 4, 1, false);
        database.close();
        mMain = Robolectric.buildActivity(Andronome.class).setup();
        Andronome main = mMain.get();
        shadowOf(main).clickMenuItem(R.id.mode);
        // This intent carries the current settings as extras, and it is used both to build the
        // modes screen and as the request that receiveResult matches.
        Intent intent = shadowOf(main).getNextStartedActivity();

        ModesDialog dialog = Robolectric.buildActivity(ModesDialog.class, intent).setup().get();
        dialog.findViewById(mode).performClick();
        ((Spinner) dialog.findViewById(mode == R.id.ghost ? R.id.ghost_bars : R.id.count_off_bars)).setSelection(bars - 1);
        ((Spinner) dialog.findViewById(R.id.sound)).setSelection(Andronome.SOUND_DRUM_KIT_1);
        dialog.finish();
        shadowOf(main).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        // Idling lets the main activity apply the result before the key press starts playback.
        shadowOf(Looper.getMainLooper()).idle();

        main.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        mHost.run(millis);
        return mHost.pcm();
    }

    @Test
    public void countOffPlaysItsBarsThenStops() throws Exception {
        // At 240 bpm one beat is 44100 * 60 / 240 = 11025 samples, so two 4/4 bars take eight
        // ticks (2 s), and 4000 ms also covers the silence after them.
        short[] pcm = play(R.id.count_off, 2, 4000);
        for (int tick = 0; tick < 8; tick++) {
            // Each bar's first beat must play kit_bd1 and the other beats kit_rc1, because the
            // modes screen set sound pack SOUND_DRUM_KIT_1.
            assertTrue("tick " + tick, Host.plays(pcm, tick, 11025, tick % 4 == 0 ? R.raw.kit_bd1 : R.raw.kit_rc1));
        }
        // Tick 8, right after the two count-off bars, must be silent, and the activity must report
        // itself stopped.
        assertTrue(Host.silent(pcm, 8, 11025));
        assertFalse(mMain.get().isStarted());
    }

    @Test
    public void ghostAlternatesSoundingAndSilentBars() throws Exception {
        // 24 ticks of 11025 samples make 6 s, which 6500 ms covers.
        short[] pcm = play(R.id.ghost, 2, 6500);
        for (int tick = 0; tick < 24; tick++) {
            // Two ghost bars give a 16-tick cycle: ticks 0-7 sound, ticks 8-15 are silent and
            // ticks 16-23 sound again.
            if (tick % 16 < 8) {
                assertTrue("tick " + tick, Host.plays(pcm, tick, 11025, tick % 4 == 0 ? R.raw.kit_bd1 : R.raw.kit_rc1));
            } else {
                assertTrue("tick " + tick, Host.silent(pcm, tick, 11025));
            }
        }
    }
}
