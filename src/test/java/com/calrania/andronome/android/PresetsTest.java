/*
 * Exercises the main activity's preset pager, its toolbar menu and presets menu, and checks which
 * settings outlive recreation and restart. Before every test three presets are seeded, and each
 * test then calls start to build the activity. Tests drive it with swipes, key presses, menu
 * clicks and results fed back through receiveResult. After each step the main looper is idled so
 * that scrolls, dialogs and database work finish. Page content is read through the adapter's
 * current fragment and the title strip, and saved tempos are read back with Host.preset.
 */
package com.calrania.andronome.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerTitleStrip;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.calrania.andronome.android.database.Database;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/** The presets pager, the menu, the presets menu and the state that survives. */
@RunWith(RobolectricTestRunner.class)
public class PresetsTest {
    private final Host mHost = new Host();
    /**
     * These are the row ids of Alpha, Bravo and Charlie in seeding order, which the pager shows at
     * positions 0 to 2.
     */
    private final long[] mIds = new long[3];
    /**
     * start sets this controller, and finish tears it down, so every test must call start.
     */
    private ActivityController<Andronome> mController;
    private Andronome mActivity;
    private ViewPager mPager;

    @Before
    public void seed() {
        Database database = Host.database();
        mIds[0] = database.addSong("Alpha", 60, 4, 1, false);
        mIds[1] = database.addSong("Bravo", 90, 3, 2, false);
        mIds[2] = database.addSong("Charlie", 140, 7, 3, false);
        database.close();
    }

    private void start() {
        mController = Robolectric.buildActivity(Andronome.class).setup();
        // mPager is still null during this first idle, so it only advances the clock without
        // scrolling the pager.
        idle();
        mActivity = mController.get();
        mPager = (ViewPager) mActivity.findViewById(R.id.preset_pager);
    }

    @After
    public void finish() {
        mController.pause().stop().destroy();
    }

    /** Half a second of the host clock, with the frames that scroll the pager (no drawing here). */
    private void idle() {
        // Thirty steps of 16 ms make 480 ms; nothing is drawn here, so computeScroll is called
        // after each step to move the pager along its scroller.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (mPager != null) mPager.computeScroll();
        }
    }

    private TextView pageView(int id) {
        // The adapter's instantiateItem for the current position serves as the way to reach that
        // page's fragment and its views.
        Fragment page = (Fragment) mPager.getAdapter().instantiateItem(mPager, mPager.getCurrentItem());
        return (TextView) page.getView().findViewById(id);
    }

    private String page(int id) {
        return pageView(id).getText().toString();
    }

    private String title() {
        // The strip is taken as the pager's first child, and the strip's child at index 1 as the
        // text view holding the current page's title.
        PagerTitleStrip strip = (PagerTitleStrip) mPager.getChildAt(0);
        return ((TextView) strip.getChildAt(1)).getText().toString();
    }

    private MenuItem item(int id) {
        Toolbar bar = (Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        return bar.getMenu().findItem(id);
    }

    private int icon(int id) {
        return shadowOf(item(id).getIcon()).getCreatedFromResId();
    }

    private void swipe(int fromX, int toX) {
        // All five events share one down time, which makes them a single gesture.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // x advances in quarter steps at a fixed y of 400, so swipe(600, 100) sends 600, 475,
            // 350, 225 and 100.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, fromX + (toX - fromX) * i / 4f, 400, 0);
            mPager.dispatchTouchEvent(event);
            event.recycle();
            // A 10 ms gap between events gives them increasing event times.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        // The closing idle lets the pager settle on its new page.
        idle();
    }

    private void key(int code) {
        mActivity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
        idle();
    }

    private void assertPage(int position, String tempo, String signature, String subdivision, String title) {
        assertEquals(position, mPager.getCurrentItem());
        assertEquals(tempo, page(R.id.text_tempo));
        assertEquals(signature, page(R.id.button_signature));
        assertEquals(subdivision, page(R.id.button_subdivision));
        assertEquals(title, title());
    }

    @Test
    public void pagesMoveBetweenPresetsAndTheShownOnePlays() throws Exception {
        start();
        assertPage(0, " 60", "D", "P", "Alpha");
        // A right-to-left swipe moves one page forward, from Alpha to Bravo.
        swipe(600, 100);
        assertPage(1, " 90", "C", "Q", "Bravo");
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertPage(2, "140", "G", "R", "Charlie");
        // Left, next, previous, fast-forward and rewind come in opposite pairs, so the pager is
        // expected back on Bravo after them.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        key(KeyEvent.KEYCODE_MEDIA_NEXT);
        key(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertPage(1, " 90", "C", "Q", "Bravo");

        key(KeyEvent.KEYCODE_DPAD_CENTER);
        mHost.run(3500);
        // Playback is paused while the captured samples are read, then resumed for the tempo
        // gesture.
        mController.pause();
        short[] pcm = mHost.pcm();
        for (int tick = 6; tick < 12; tick++) {  // 90 bpm in eighths: 14700 samples a tick, six a bar
            // The sample chosen for each tick is met1 on a bar's first eighth, met2 on the other
            // beats (even ticks) and met3 on the off-beat eighths (odd ticks).
            assertTrue("tick " + tick, Host.plays(pcm, tick, 14700, tick % 6 == 0 ? R.raw.met1 : tick % 2 == 0 ? R.raw.met2 : R.raw.met3));
        }
        mController.resume();

        // An upward swipe on the shown tempo must raise only Bravo's stored tempo, while Alpha
        // keeps 60 and Charlie keeps 140.
        Host.swipeUp(pageView(R.id.text_tempo), 100, 10);
        assertEquals(60, Host.preset(mIds[0])[0]);
        assertTrue(Host.preset(mIds[1])[0] > 90);
        assertEquals(140, Host.preset(mIds[2])[0]);
    }

    private Intent choose(int item) {
        shadowOf(mActivity).clickMenuItem(item);
        idle();
        // Returns null when the clicked item started no activity.
        return shadowOf(mActivity).getNextStartedActivity();
    }

    private void answer(int item, Intent result) {
        // The intent from choose is passed back as the request, so the result is paired with the
        // activity it started.
        shadowOf(mActivity).receiveResult(choose(item), Andronome.RESULT_OK, result);
        idle();
    }

    private static Intent modes(int mode, int countOffBars, int ghostBars, int soundPack) {
        return new Intent().putExtra("mode", mode).putExtra("count_off_bars", countOffBars)
                .putExtra("ghost_bars", ghostBars).putExtra("sound_pack", soundPack);
    }

    private void name(String name) {
        // The naming dialog is found as the latest AlertDialog, and its positive button confirms
        // the typed name.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.new_name)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void menuOpensModesAndSwitchesSoundAndLight() throws Exception {
        start();
        View background = mActivity.findViewById(R.id.background);
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        mHost.run(2500, background);
        // Flashes on the background view are recorded while playback runs.
        assertTrue(!mHost.flashes.isEmpty());

        // Each of these toggles flips once, so both items end unchecked and show their off icons.
        choose(R.id.sound_on);
        choose(R.id.light_on);
        assertEquals(false, item(R.id.sound_on).isChecked());
        assertEquals(R.drawable.sound_off, icon(R.id.sound_on));
        assertEquals(false, item(R.id.light_on).isChecked());
        assertEquals(R.drawable.light_off, icon(R.id.light_on));
        mHost.flashes.clear();
        mHost.run(2500, background);
        short[] pcm = mHost.pcm();
        // Alpha plays at 60 bpm with one tick a beat, so a tick lasts 44100 samples and the last
        // whole second of the capture must be silent while sound is off.
        assertTrue(Host.silent(pcm, pcm.length / 44100 - 1, 44100));
        assertTrue(mHost.flashes.isEmpty());

        choose(R.id.sound_on);
        choose(R.id.light_on);
        assertEquals(R.drawable.sound_on, icon(R.id.sound_on));
        assertEquals(R.drawable.light_on, icon(R.id.light_on));
        mHost.run(2500, background);
        pcm = mHost.pcm();
        int last = pcm.length / 44100 - 1;
        // last % 4 == 0 expects met1 on a bar's first beat and met2 on the others.
        assertTrue(Host.plays(pcm, last, 44100, last % 4 == 0 ? R.raw.met1 : R.raw.met2));
        assertTrue(!mHost.flashes.isEmpty());

        assertEquals(R.drawable.metronome, icon(R.id.mode));
        Intent intent = choose(R.id.mode);
        assertEquals(ModesDialog.class.getName(), intent.getComponent().getClassName());
        // The default extras are mode 0, 4 count-off bars, 4 ghost bars and pack 0, compared
        // through Bundle.toString.
        assertEquals(modes(0, 4, 4, 0).getExtras().toString(), intent.getExtras().toString());
        shadowOf(mActivity).receiveResult(intent, Andronome.RESULT_OK, modes(1, 2, 4, 0));
        idle();
        // Mode 1 switches the mode icon to conductor, and mode 2 switches it to ghost.
        assertEquals(R.drawable.conductor, icon(R.id.mode));
        answer(R.id.mode, modes(2, 2, 4, 0));
        assertEquals(R.drawable.ghost, icon(R.id.mode));
    }

    @Test
    public void presetsMenuAddsRenamesDeletesAndBrowses() {
        start();
        assertEquals(false, item(R.id.new_preset).isVisible());  // version A: chosen behind the gate

        choose(R.id.new_preset);
        name("Delta");
        // The new preset appears as a fourth page, at position 3.
        assertPage(3, " 60", "D", "P", "Delta");
        choose(R.id.rename_preset);
        name("Echo");
        assertPage(3, " 60", "D", "P", "Echo");
        choose(R.id.delete_preset);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, mPager.getAdapter().getCount());
        assertPage(2, "140", "G", "R", "Charlie");

        Database database = Host.database();
        // Bravo is the only song added to the playlist Gig.
        long gig = database.addPlaylist("Gig");
        database.addSongToPlaylist(gig, mIds[1], null);
        Intent browse = choose(R.id.browse);
        assertEquals(ListEditor.class.getName(), browse.getComponent().getClassName());
        // Browse opens the list editor with list id 0, while the pager shows every preset, and
        // with the shown song, Charlie.
        assertEquals(0L, browse.getLongExtra("list_id", -1));
        assertEquals(mIds[2], browse.getLongExtra("song_id", -1));
        shadowOf(mActivity).receiveResult(browse, Andronome.RESULT_OK, new Intent().putExtra("list_id", gig).putExtra("song_id", mIds[1]));
        idle();
        // Picking Gig narrows the pager to that list's single song.
        assertEquals(1, mPager.getAdapter().getCount());
        assertPage(0, " 90", "C", "Q", "Bravo");

        // Resetting first means a null latest dialog below proves that delete opened no
        // confirmation in the one-song list.
        ShadowAlertDialog.reset();
        choose(R.id.delete_preset);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(3, database.getSongCursor().getCount());
    }

    private void assertState(long list, long song) {
        // Clicking the mode item is how the current modes are read, from the started intent's
        // extras.
        assertEquals(modes(2, 3, 2, 5).getExtras().toString(), choose(R.id.mode).getExtras().toString());
        assertEquals(false, item(R.id.sound_on).isChecked());
        assertEquals(false, item(R.id.light_on).isChecked());
        assertEquals(true, item(R.id.vibration_on).isChecked());
        Intent browse = choose(R.id.browse);
        assertEquals(list, browse.getLongExtra("list_id", -1));
        assertEquals(song, browse.getLongExtra("song_id", -1));
    }

    @Test
    public void stateSurvivesRotationAndRestart() {
        Database database = Host.database();
        long gig = database.addPlaylist("Gig");
        database.addSongToPlaylist(gig, mIds[1], null);
        database.addSongToPlaylist(gig, mIds[2], null);
        start();
        answer(R.id.mode, modes(2, 3, 2, 5));
        choose(R.id.sound_on);
        choose(R.id.light_on);
        choose(R.id.vibration_on);
        answer(R.id.browse, new Intent().putExtra("list_id", gig).putExtra("song_id", mIds[2]));
        assertState(gig, mIds[2]);

        // recreate rebuilds the activity as a configuration change does, so the pager and activity
        // references must be fetched again.
        mController.recreate();
        idle();
        mActivity = mController.get();
        mPager = (ViewPager) mActivity.findViewById(R.id.preset_pager);
        assertState(gig, mIds[2]);
        assertEquals("Charlie", title());

        // After this full teardown a fresh start must still show the same modes, toggles, list,
        // song and title; finish then tears down the controller from the second start.
        mController.pause().stop().destroy();
        start();
        assertState(gig, mIds[2]);
        assertEquals("Charlie", title());
    }
}
