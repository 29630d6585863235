/*
 * Runs a metronome screen whose presets are rows of one database cursor, shown one per ViewPager
 * page. The current cursor row supplies tempo, beats and subdivision, and createSequence turns
 * them, with the chosen mode and sound pack, into per-step sound, volume and action arrays for a
 * MultiSequence that an Enginome plays. The Blink and Stop runnables placed in those steps flash
 * the background, vibrate, mute during a pause, or end a count-off. Fragments call back through
 * the AndronomeControl methods, and each database write replaces mCursor with a fresh cursor on
 * the same song. Settings are kept in SharedPreferences on pause and in the instance Bundle on
 * recreation.
 */
package com.calrania.andronome.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.calrania.andronome.android.database.Database;
import com.calrania.andronome.android.enginome.Enginome;
import com.calrania.andronome.android.fragments.AndronomeFragment;

/**
 * Holds one shared cursor, mCursor, whose current row is the selected preset; the pager adapter,
 * the save code, the menu actions and the setters all read the song and playlist ids from it, so
 * its row must follow the visible page.
 */
public class Andronome extends AppCompatActivity implements AndronomeFragment.AndronomeControl {
    /**
     * Mode codes kept in mMode; createSequence and getBars give their own layouts only to normal,
     * count-off and ghost, while any other code gets a pattern one beat long over a single bar.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_COUNT_OFF = 1;
    public static final int MODE_GHOST = 2;
    public static final int MODE_RANDOM = 3;
    public static final int MODE_DRAGON = 4;
    public static final int MODE_TEMPO_REF = 5;

    public static final int VERSION_A_ID = 65;  //ASCII A
    public static final int VERSION_PLUS_ID = 43;   //ASCII +
    public static final int VERSION_X_ID = 88;  //ASCII X

    /**
     * These keys serve three stores at once: Intent extras for ModesDialog, the instance Bundle
     * and SharedPreferences, so renaming one also changes which saved preference is read back.
     */
    public static final String BUNDLE_COUNT_OFF_BARS = "count_off_bars";
    public static final String BUNDLE_GHOST_BARS = "ghost_bars";
    public static final String BUNDLE_MODE = "mode";
    public static final String BUNDLE_SOUND_PACK = "sound_pack";

    /**
     * Row indexes into SOUNDS; SOUND_MAX equals its 18 rows, and mSoundPack must stay below it or
     * createSequence throws an ArrayIndexOutOfBoundsException.
     */
    public static final int SOUND_METRONOME = 0;
    public static final int SOUND_SHAKER = 1;
    public static final int SOUND_RIM_CLICK = 2;
    public static final int SOUND_PERCUSSION_1 = 3;
    public static final int SOUND_PERCUSSION_2 = 4;
    public static final int SOUND_DRUM_KIT_1 = 5;
    public static final int SOUND_DRUM_KIT_2 = 6;
    public static final int SOUND_NOISE = 7;
    public static final int SOUND_PROTOOLS_1 = 8;
    public static final int SOUND_PROTOOLS_2 = 9;
    public static final int SOUND_ABLETON = 10;
    public static final int SOUND_CUBASE = 11;
    public static final int SOUND_FL_STUDIO = 12;
    public static final int SOUND_LOGIC = 13;
    public static final int SOUND_REASON = 14;
    public static final int SOUND_SONAR = 15;
    public static final int SOUND_MASCHINE = 16;
    public static final int SOUND_AKAI_MPC = 17;
    public static final int SOUND_MAX = 18;

    /**
     * Each row holds three raw resource ids: column 0 plays on the first step of a bar, column 1
     * on the other beats and column 2 on subdivisions, as createSequence picks them.
     */
    private static final int[][] SOUNDS = {
            {R.raw.met1, R.raw.met2, R.raw.met3},
            {R.raw.shaker1, R.raw.shaker2, R.raw.shaker3},
            {R.raw.rimclick1, R.raw.rimclick2, R.raw.rimclick3},
            {R.raw.percussion_cowbell1, R.raw.percussion_tambourine1, R.raw.percussion_shaker1},
            {R.raw.percussion_cowbell2, R.raw.percussion_tambourine2, R.raw.percussion_shaker2},
            {R.raw.kit_bd1, R.raw.kit_rc1, R.raw.kit_hh1},
            {R.raw.kit_bd2, R.raw.kit_rc2, R.raw.kit_hh2},
            {R.raw.noise1, R.raw.noise2, R.raw.noise3},
            {R.raw.protools1, R.raw.protools2, R.raw.protools3},
            {R.raw.protools_marimba1, R.raw.protools_marimba2, R.raw.protools_marimba3},
            {R.raw.ableton1, R.raw.ableton2, R.raw.ableton3},
            {R.raw.cubase1, R.raw.cubase2, R.raw.cubase3},
            {R.raw.flstudio1, R.raw.flstudio2, R.raw.flstudio3},
            {R.raw.logic1, R.raw.logic2, R.raw.logic3},
            {R.raw.reason1, R.raw.reason2, R.raw.reason3},
            {R.raw.sonar1, R.raw.sonar2, R.raw.sonar3},
            {R.raw.maschine1, R.raw.maschine2, R.raw.maschine3},
            {R.raw.mpc1, R.raw.mpc2, R.raw.mpc3}
    };

    /**
     * Column indexes into each step's sound array; a step fills only one layer and leaves the
     * other two at 0.
     */
    private static final int LAYER_WHOLE = 0;
    private static final int LAYER_QUARTER = 1;
    private static final int LAYER_SUBDIVISION = 2;
    private static final int LAYER_MAX = 3;

    /**
     * Request codes that onActivityResult uses to tell ListEditor results from ModesDialog
     * results.
     */
    private static final int REQUEST_LIST = 1;
    private static final int REQUEST_MODES = 2;

    /**
     * Keys used only inside this class, for the instance Bundle and SharedPreferences; the volume
     * key stores 1.0 or 0.0, and any value above 0 restores mSoundOn as true.
     */
    private static final String BUNDLE_LIST_ID = "list";
    private static final String BUNDLE_SONG_ID = "song";
    private static final String BUNDLE_VOLUME = "volume";
    private static final String BUNDLE_LIGHT = "light";
    private static final String BUNDLE_VIBRATION = "vibration";

    /**
     * Values for the preset that onCreate adds when the cursor has no rows: tempo 60, one beat,
     * subdivision 1, unlocked.
     */
    private static final int NEW_SONG_TEMPO = 60;
    private static final int NEW_SONG_BEATS = 1;
    private static final int NEW_SONG_SUBDIVISION = 1;

    /**
     * Fixed at VERSION_A_ID, so mVibrator is never fetched, the preset editing and vibration menu
     * items stay hidden, and new default titles are empty.
     */
    private final int mVersion = VERSION_A_ID;

    /**
     * Built once in onCreate and reused as step actions, so every sequence createSequence makes
     * shares these same instances.
     */
    private Runnable mAccentBlink;
    private Runnable mBeatBlink;
    private Runnable mStop;

    private View mBackground;
    private TextView mOverlay;
    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private Database mDatabase;
    private Cursor mCursor;
    private MultiSequence mSequence;
    private Enginome mMetronome;
    private Vibrator mVibrator;
    private Animation mUsageAnimation;

    /**
     * Playback settings, restored in onCreate and written back in onPause and onSaveInstanceState.
     */
    private int mMode = MODE_NORMAL;
    private int mCountOffBars = 4;
    private int mGhostBars = 4;
    private int mSoundPack = SOUND_METRONOME;

    private boolean mSoundOn = true;
    private boolean mLightOn = true;
    private boolean mVibrationOn = false;
    /**
     * Set by pause() and cleared by start() and stop(); while set, each Blink mutes the sequence
     * instead of flashing or vibrating, and Stop mutes before it stops.
     */
    private boolean mPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the runnables, mBackground and the database must exist before
        // createSequence and the Enginome use them further down.
        super.onCreate(savedInstanceState);

        //Create runnables
        mAccentBlink = new Blink(new PaintDrawable(getResources().getColor(R.color.bright_red)));
        mBeatBlink = new Blink(new PaintDrawable(getResources().getColor(R.color.red)));
        mStop = new Stop();

        //Raise thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);

        //Set volume control to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Get vibrator instance
        if (mVersion != VERSION_A_ID) mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //Setup screen
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setContentView(R.layout.main);
        mPager = findViewById(R.id.preset_pager);
        // The pager does not restore its own page; the page is set from mCursor's position below
        // instead, so the saved song id decides which preset shows.
        mPager.setSaveEnabled(false);
        mBackground = findViewById(R.id.background);
        mOverlay = findViewById(R.id.usage_overlay);
        mUsageAnimation = AnimationUtils.loadAnimation(this, R.anim.usage);

        //Get database
        mDatabase = new Database(this);

        //Get state
        if (savedInstanceState != null) {
            // A recreated activity takes its state from the Bundle and a fresh start takes it from
            // SharedPreferences; both use the same keys and defaults, so a missing key gives
            // normal mode, four bars, the first sound pack, sound and light on and vibration off.
            mMode = savedInstanceState.getInt(BUNDLE_MODE, MODE_NORMAL);
            mCountOffBars = savedInstanceState.getInt(BUNDLE_COUNT_OFF_BARS, 4);
            mGhostBars = savedInstanceState.getInt(BUNDLE_GHOST_BARS, 4);
            mSoundPack = savedInstanceState.getInt(BUNDLE_SOUND_PACK, SOUND_METRONOME);
            mSoundOn = savedInstanceState.getFloat(BUNDLE_VOLUME, 1.0f) > 0.0f;
            mLightOn = savedInstanceState.getBoolean(BUNDLE_LIGHT, true);
            mVibrationOn = savedInstanceState.getBoolean(BUNDLE_VIBRATION, false);
            // The cursor is opened for the saved playlist and song ids, 0 when none were saved,
            // and its position later becomes the pager page.
            mCursor = mDatabase.getSongCursor(savedInstanceState.getLong(BUNDLE_LIST_ID, 0), savedInstanceState.getLong(BUNDLE_SONG_ID, 0));
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            mMode = prefs.getInt(BUNDLE_MODE, MODE_NORMAL);
            mCountOffBars = prefs.getInt(BUNDLE_COUNT_OFF_BARS, 4);
            mGhostBars = prefs.getInt(BUNDLE_GHOST_BARS, 4);
            mSoundPack = prefs.getInt(BUNDLE_SOUND_PACK, SOUND_METRONOME);
            mSoundOn = prefs.getFloat(BUNDLE_VOLUME, 1.0f) > 0.0f;
            mLightOn = prefs.getBoolean(BUNDLE_LIGHT, true);
            mVibrationOn = prefs.getBoolean(BUNDLE_VIBRATION, false);
            mCursor = mDatabase.getSongCursor(prefs.getLong(BUNDLE_LIST_ID, 0), prefs.getLong(BUNDLE_SONG_ID, 0));
        }

        //Make sure there are presets available
        if (mCursor.getCount() == 0) {
            // With no presets, the usage overlay is shown and one default preset is added, so the
            // cursor reads below have a row to use; the new song is looked up under playlist id 0.
            showUsage();
            long songId = mDatabase.addSong(newDefaultSongTitle(), NEW_SONG_TEMPO, NEW_SONG_BEATS, NEW_SONG_SUBDIVISION, false);
            mCursor.close();
            mCursor = mDatabase.getSongCursor(0L, songId);
        }

        //Create sequence from current preset
        mSequence = createSequence(getBars(), mDatabase.getBeats(mCursor), mDatabase.getSubdivision(mCursor), mDatabase.getTempo(mCursor));
        // The sequence is built from the cursor row before the Enginome that plays it is created,
        // and mBackground is passed to the engine as well.
        mMetronome = new Enginome(mSequence, mBackground);

        // With database false, setLocked writes nothing and only returns its argument.
        setLocked(mDatabase.getLocked(mCursor), false);

        //Setup pager
        mPagerAdapter = new PresetPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(mCursor.getPosition());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override public void onPageSelected(int position) {
                // Keeps the shared cursor on the visible preset, since the setters, menu actions
                // and onPause read the song id from its current row.
                mCursor.moveToPosition(position);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping first keeps the metronome from playing on after the activity leaves the
        // foreground.
        stop();

        //Save state
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(BUNDLE_MODE, mMode);
        editor.putInt(BUNDLE_COUNT_OFF_BARS, mCountOffBars);
        editor.putInt(BUNDLE_GHOST_BARS, mGhostBars);
        editor.putInt(BUNDLE_SOUND_PACK, mSoundPack);
        // The playlist and song ids of the current cursor row are stored so onCreate can reopen
        // the same preset; volume is stored as 1.0 or 0.0 from mSoundOn.
        editor.putLong(BUNDLE_LIST_ID, mDatabase.getPlaylistId(mCursor));
        editor.putLong(BUNDLE_SONG_ID, mDatabase.getSongId(mCursor));
        editor.putFloat(BUNDLE_VOLUME, mSoundOn ? 1.0f : 0.0f);
        editor.putBoolean(BUNDLE_LIGHT, mLightOn);
        editor.putBoolean(BUNDLE_VIBRATION, mVibrationOn);
        // apply() writes the preferences in the background without blocking onPause.
        editor.apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        //Save state
        out.putInt(BUNDLE_MODE, mMode);
        out.putInt(BUNDLE_COUNT_OFF_BARS, mCountOffBars);
        out.putInt(BUNDLE_GHOST_BARS, mGhostBars);
        out.putInt(BUNDLE_SOUND_PACK, mSoundPack);
        out.putLong(BUNDLE_LIST_ID, mDatabase.getPlaylistId(mCursor));
        out.putLong(BUNDLE_SONG_ID, mDatabase.getSongId(mCursor));
        out.putFloat(BUNDLE_VOLUME, mSoundOn ? 1.0f : 0.0f);
        out.putBoolean(BUNDLE_LIGHT, mLightOn);
        out.putBoolean(BUNDLE_VIBRATION, mVibrationOn);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor is closed before the database it came from.
        mCursor.close();
        mDatabase.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Set up menu icons
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.top_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Update menu items
        boolean ret = super.onPrepareOptionsMenu(menu);

        // Count-off shows the conductor icon, ghost the ghost icon, and every other mode the
        // metronome icon.
        menu.findItem(R.id.mode).setIcon(mMode == MODE_COUNT_OFF
        ? R.drawable.conductor : mMode == MODE_GHOST
        ? R.drawable.ghost : R.drawable.metronome);

        menu.findItem(R.id.sound_on).setChecked(mSoundOn);
        menu.findItem(R.id.sound_on).setIcon(mSoundOn ? R.drawable.sound_on : R.drawable.sound_off);

        menu.findItem(R.id.light_on).setChecked(mLightOn);
        menu.findItem(R.id.light_on).setIcon(mLightOn ? R.drawable.light_on : R.drawable.light_off);

        menu.findItem(R.id.vibration_on).setChecked(mVibrationOn);
        menu.findItem(R.id.vibration_on).setIcon(mVibrationOn ? R.drawable.vibration_on : R.drawable.vibration_off);

        // Each item is hidden and disabled together under the same version test.
        menu.findItem(R.id.browse).setVisible(mVersion != VERSION_A_ID);
        menu.findItem(R.id.browse).setEnabled(mVersion != VERSION_A_ID);
        menu.findItem(R.id.new_preset).setVisible(mVersion != VERSION_A_ID);
        menu.findItem(R.id.new_preset).setEnabled(mVersion != VERSION_A_ID);
        menu.findItem(R.id.delete_preset).setVisible(mVersion != VERSION_A_ID);
        menu.findItem(R.id.delete_preset).setEnabled(mVersion != VERSION_A_ID);
        menu.findItem(R.id.rename_preset).setVisible(mVersion != VERSION_A_ID);
        menu.findItem(R.id.rename_preset).setEnabled(mVersion != VERSION_A_ID);
        menu.findItem(R.id.vibration_on).setVisible(mVersion != VERSION_A_ID);
        menu.findItem(R.id.vibration_on).setEnabled(mVersion != VERSION_A_ID);

        return ret;
    }

    private void previous() {
        // ViewPager clamps the index, so on the first or last page this leaves the page unchanged;
        // the page listener then moves mCursor.
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private void next() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Digit keys fall out of the switch and are consumed by the final return true; up and down
        // are consumed with no action, and any other key goes to the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9: {   //Consume digit keys
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND: {
                previous();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: {
                next();
                return true;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                return true;
            }
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // Centre and headset button toggle playback, the same as play/pause.
                startStop();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: {
                startStop();
                return true;
            }
            case KeyEvent.KEYCODE_MEDIA_STOP: {
                // Only ends playback and never starts it, unlike the toggling keys.
                stop();
                return true;
            }
            default :
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mode: {
                // The current mode settings go to ModesDialog as extras under the same keys they
                // are read back with in onActivityResult.
                Intent intent = new Intent(this, ModesDialog.class);
                intent.putExtra(BUNDLE_MODE, mMode);
                intent.putExtra(BUNDLE_COUNT_OFF_BARS, mCountOffBars);
                intent.putExtra(BUNDLE_GHOST_BARS, mGhostBars);
                intent.putExtra(BUNDLE_SOUND_PACK, mSoundPack);
                startActivityForResult(intent, REQUEST_MODES);
                return true;
            }
            case R.id.new_preset: {
                final View view = getLayoutInflater().inflate(R.layout.new_name_dialog, null);

                new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.dialog_new_preset_confirmation)
                        .setView(view)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String songTitle = ((EditText) view.findViewById(R.id.new_name)).getText().toString();

                                // The current sequence's tempo, signature and subdivision become
                                // the new preset's values; the old cursor can be closed first
                                // because nothing here reads it before the new one replaces it.
                                mCursor.close();
                                mCursor = mDatabase.getSongCursor(0L, mDatabase.addSong(songTitle, mSequence.tempo(), mSequence.signature(), mSequence.subdivision(), false));

                                // The pager is rebuilt so a page exists for the new row, then
                                // moved to it.
                                updatePager(mCursor.getPosition());
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing
                            }
                        }).show();
                return true;
            }
            case R.id.rename_preset: {
                final View view = getLayoutInflater().inflate(R.layout.new_name_dialog, null);
                ((EditText) view.findViewById(R.id.new_name)).setText(mDatabase.getSongTitle(mCursor));

                new AlertDialog
                        .Builder(this)
                        .setTitle(R.string.dialog_new_preset_confirmation)
                        .setView(view)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                String songTitle = ((EditText) view.findViewById(R.id.new_name)).getText().toString();

                                // The old cursor is kept until the new one is open, since the
                                // playlist and song ids passed in are read from it; the id
                                // setSongTitle returns is the song the new cursor opens on.
                                Cursor oldCursor = mCursor;
                                mCursor = mDatabase.getSongCursor(mDatabase.getPlaylistId(mCursor), mDatabase.setSongTitle(mDatabase.getSongId(mCursor), songTitle));
                                oldCursor.close();

                                updatePager(mCursor.getPosition());
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                //Do nothing
                            }
                        }).show();
                return true;
            }
            case R.id.delete_preset: {
                // Deleting is offered only while more than one preset exists, so at least one
                // stays; with a single preset the item does nothing but is still consumed.
                if (1 < mCursor.getCount()) {
                    new AlertDialog
                            .Builder(this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.dialog_delete_confirmation)
                            .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    Cursor oldCursor = mCursor;
                                    // deleteSong hands back the replacement cursor, and the pager
                                    // is rebuilt on its position.
                                    mCursor = mDatabase.deleteSong(mCursor);
                                    oldCursor.close();

                                    updatePager(mCursor.getPosition());
                                }
                            })
                            .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    //Do nothing
                                }
                            }).show();
                }
                return true;
            }
            case R.id.browse: {
                Intent intent = new Intent(this, ListEditor.class);
                // ListEditor starts from the current playlist and song, and its choice comes back
                // through REQUEST_LIST.
                intent.putExtra(ListEditor.LIST_ID, mDatabase.getPlaylistId(mCursor));
                intent.putExtra(ListEditor.SONG_ID, mDatabase.getSongId(mCursor));
                startActivityForResult(intent, REQUEST_LIST);
                return true;
            }
            case R.id.sound_on: {
                mSoundOn = !mSoundOn;
                // The volume changes at once, so a running metronome goes quiet without waiting
                // for the next beat; later Blinks keep setting the same value from mSoundOn.
                mSequence.volume(mSoundOn ? 1.0f : 0.0f);
                supportInvalidateOptionsMenu();
                return true;
            }
            case R.id.light_on: {
                // Light and vibration are read only by Blink, so they take effect from the next
                // accent or beat.
                mLightOn = !mLightOn;
                supportInvalidateOptionsMenu();
                return true;
            }
            case R.id.vibration_on: {
                mVibrationOn = !mVibrationOn;
                supportInvalidateOptionsMenu();
                return true;
            }
            default: return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Toggles through stop() and start(), so a pending pause is cleared either way.
     */
    @Override
    public void startStop() {
        if (isStarted()) stop(); else start();
    }

    /**
     * Starting always clears a pending pause, and unmutes at once what the pause left muted.
     */
    @Override
    public void start() {
        mPause = false;
        mSequence.volume(mSoundOn ? 1.0f : 0.0f);
        mMetronome.start();
    }

    @Override
    public void stop() {
        // Stops the engine before clearing the pause flag; the volume is left as it was, and
        // start() sets it again.
        mMetronome.stop();
        mPause = false;
    }

    @Override
    public boolean isStarted() {
        return mMetronome.isStarted();
    }

    @Override
    public void pause() {
        // Only sets a flag: the engine keeps running, and the next Blink mutes it.
        mPause = true;
    }

    @Override
    public boolean isPaused() {
        return mPause;
    }

    @Override
    public void blink(PaintDrawable back) {
        // Swaps the background only when a different drawable is given, then shows it at full
        // alpha and hides it 100 ms later with a new Runnable on each call.
        if (mBackground.getBackground() != back) mBackground.setBackground(back);
        mBackground.setAlpha(1.0f);
        mBackground.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBackground.setAlpha(0.0f);
            }
        }, 100L);
    }

    @Override
    public int setTempo(int tempo, boolean database) {
        // The tempo the sequence returns, not the argument, is saved and returned, so the caller
        // sees the value the sequence kept.
        tempo = mSequence.tempo(tempo);

        if (database) {
            // Every database write follows this pattern: the setter returns the song id, a new
            // cursor is opened on that song in the same playlist, and only then is the old cursor
            // closed, since the ids passed in are read from it.
            Cursor oldCursor = mCursor;
            mCursor = mDatabase.getSongCursor(mDatabase.getPlaylistId(mCursor), mDatabase.setTempo(mDatabase.getSongId(mCursor), tempo));
            oldCursor.close();
        }

        return tempo;
    }

    @Override
    public boolean setLocked(boolean locked, boolean database) {
        // Locking is only stored; nothing here changes the sequence or the engine.
        if (database) {
            Cursor oldCursor = mCursor;
            mCursor = mDatabase.getSongCursor(mDatabase.getPlaylistId(mCursor), mDatabase.setLocked(mDatabase.getSongId(mCursor), locked));
            oldCursor.close();
        }

        return locked;
    }

    @Override
    public int setSignature(int beats, boolean database) {
        // Changing beats needs a new sequence because the length of the step arrays depends on it,
        // e.g. 4 beats with subdivision 2 in normal mode give 8 steps; the new sequence is handed
        // to the engine.
        mSequence = createSequence(getBars(), beats, mSequence.subdivision(), mSequence.tempo());
        mMetronome.sequence(mSequence);

        if (database) {
            Cursor oldCursor = mCursor;
            mCursor = mDatabase.getSongCursor(mDatabase.getPlaylistId(mCursor), mDatabase.setBeats(mDatabase.getSongId(mCursor), beats));
            oldCursor.close();
        }

        return beats;
    }

    @Override
    public int setSubdivision(int subdivision, boolean database) {
        // Rebuilt for the same reason as in setSignature, keeping the current beats and tempo.
        mSequence = createSequence(getBars(), mSequence.signature(), subdivision, mSequence.tempo());
        mMetronome.sequence(mSequence);

        if (database) {
            Cursor oldCursor = mCursor;
            mCursor = mDatabase.getSongCursor(mDatabase.getPlaylistId(mCursor) , mDatabase.setSubdivision(mDatabase.getSongId(mCursor), subdivision));
            oldCursor.close();
        }

        return subdivision;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch(requestCode) {
            case REQUEST_LIST: {
                if (resultCode == RESULT_OK) {
                    // The ListEditor result picks a new playlist and song; a missing extras bundle
                    // leaves the current preset in place.
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        Cursor oldCursor = mCursor;
                        mCursor = mDatabase.getSongCursor(bundle.getLong(ListEditor.LIST_ID), bundle.getLong(ListEditor.SONG_ID));
                        oldCursor.close();
                        updatePager(mCursor.getPosition());
                    }
                }
                break;
            }
            case REQUEST_MODES: {
                if (resultCode == RESULT_OK) {
                    Bundle bundle = intent.getExtras();
                    if(bundle != null) {
                        // Missing keys read as 0 here, which means MODE_NORMAL, 0 bars and the
                        // first sound pack.
                        mMode = bundle.getInt(BUNDLE_MODE);
                        mCountOffBars = bundle.getInt(BUNDLE_COUNT_OFF_BARS);
                        mGhostBars = bundle.getInt(BUNDLE_GHOST_BARS);
                        mSoundPack = bundle.getInt(BUNDLE_SOUND_PACK);

                        //Update menu icons
                        invalidateOptionsMenu();
                        // The pager is rebuilt on the same position so every page's fragment is
                        // made again.
                        updatePager(mCursor.getPosition());
                    }
                }
                break;
            }
        }
    }

    /**
     * Tries the resource title followed by 1, 2, 3 and so on until no song has that title; if
     * titles ending in 1 and 2 exist, the loop stops at 3. While mVersion equals VERSION_A_ID it
     * returns an empty title at once.
     */
    private String newDefaultSongTitle() {
        if (mVersion != VERSION_A_ID) {
            //Set up new name
            int n = 0;
            String newTitle;

            do {
                newTitle = getResources().getString(R.string.new_preset_title) + " " + ++n;
            } while (0 < mDatabase.getSongCursor(newTitle).getCount());

            return newTitle;
        } else return "";
    }

    private void updatePager(int position) {
        //Setup pager
        mPagerAdapter = new PresetPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setCurrentItem(position);
    }

    private MultiSequence createSequence(int bars, int beats, int subdivision, int tempo) {
        //Check input
        beats = (beats < 1) ? 1 : beats;
        subdivision = (subdivision < 1) ? 1 : subdivision;

        int barBeats = 1;

        // Total beats in one loop: ghost plays the bars and then as many silent bars, count-off
        // adds one bar after the counted bars, normal plays one bar, and other modes stay at one
        // beat; e.g. ghost with 4 beats and 4 bars gives 32 beats.
        switch(mMode) {
            case MODE_GHOST: {
                barBeats = beats * bars * 2;
                break;
            }
            case MODE_COUNT_OFF: {
                barBeats = beats * (bars + 1);
                break;
            }
            case MODE_NORMAL: {
                barBeats = beats;
                break;
            }
        }

        // Java fills new arrays with 0, 0.0f and null, so any step the loop leaves alone has no
        // sound, volume 0 and no action.
        int count = barBeats * subdivision;
        int[][] sounds = new int[count][LAYER_MAX];
        float[] volumes = new float[count];
        Runnable[] actions = new Runnable[count];

        // beatsDelay is the number of steps per bar and loopDelay the number of steps in the
        // sounding part; steps from loopDelay on form the tail.
        int beatsDelay = beats * subdivision;
        int loopDelay = beats * bars * subdivision;

        for (int i = 0; i < count; i++) {
            // Count-off with 4 bars, 3 beats and subdivision 2: count is 30, beatsDelay 6 and
            // loopDelay 24; steps 0, 6, 12 and 18 are accents, the other even steps below 24 are
            // beats, the odd steps below 24 are subdivisions, and steps 24 to 29 carry mStop.
            if (i % beatsDelay == 0 && i < loopDelay) { //First beat of bar
                sounds[i][LAYER_WHOLE] = SOUNDS[mSoundPack][0];
                volumes[i] = 1.0f;
                actions[i] = mAccentBlink;
            } else if (i % subdivision == 0 && i < loopDelay) { //Beat
                sounds[i][LAYER_QUARTER] = SOUNDS[mSoundPack][1];
                volumes[i] = 1.0f;
                actions[i] = mBeatBlink;
            } else if (i < loopDelay) { //Subdivision
                sounds[i][LAYER_SUBDIVISION] = SOUNDS[mSoundPack][2];
                volumes[i] = 1.0f;
                actions[i] = null;
            } else { //Mute
                // The tail keeps volume 0 and no sound; in count-off its steps run Stop, in ghost
                // they do nothing.
                if (mMode == MODE_COUNT_OFF) {
                    actions[i] = mStop;
                } else {
                    actions[i] = null;
                }
            }
        }

        MultiSequence sequence = new MultiSequence(sounds, volumes, actions, bars, beats, subdivision, mBackground);
        sequence.tempo(tempo);
        // The sequence starts at the volume that Blink sets from mSoundOn and mPause on each
        // accent and beat while the metronome runs, so that the first beat sounds too.
        sequence.volume(mSoundOn && !mPause ? 1.0f : 0.0f);
        return sequence;
    }

    /**
     * Bars per loop for the current mode: the chosen count-off or ghost bars, and 1 for normal and
     * any other mode.
     */
    private int getBars() {
        switch (mMode) {
            case MODE_COUNT_OFF: {
                return mCountOffBars;
            }
            case MODE_GHOST: {
                return mGhostBars;
            }
            case MODE_NORMAL: {
                return 1;
            }
            default : {
                return 1;
            }
        }
    }

    /**
     * Makes one fragment per cursor row from that row's values; it moves the shared cursor to row
     * i and back again, because everywhere else the cursor's current row is the selected preset.
     */
    private class PresetPagerAdapter extends FragmentStatePagerAdapter {
        PresetPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override public Fragment getItem(int i) {
            int old = mCursor.getPosition();
            mCursor.moveToPosition(i);
            int tempo = mDatabase.getTempo(mCursor);
            int beats = mDatabase.getBeats(mCursor);
            int subdivisions = mDatabase.getSubdivision(mCursor);
            boolean locked = mDatabase.getLocked(mCursor);
            mCursor.moveToPosition(old);

            return AndronomeFragment.newInstance(mVersion, tempo, beats, subdivisions, locked);
        }

        @Override public int getCount() {
            return mCursor.getCount();
        }

        /**
         * Titles use the same row lookup and position restore as getItem.
         */
        @Override public CharSequence getPageTitle(int i) {
            int old = mCursor.getPosition();
            mCursor.moveToPosition(i);
            String title = mDatabase.getSongTitle(mCursor);
            mCursor.moveToPosition(old);
            return title;
        }
    }

    /**
     * Placed on the tail steps of a count-off sequence; it acts only while the engine runs, muting
     * first when a pause is pending and then stopping.
     */
    private class Stop implements  Runnable {
        @Override public void run() {
            if (mMetronome.isStarted()) {
                if (mPause) mSequence.volume(0.0f);
                mMetronome.stop();
            }
        }
    }

    /**
     * Action for accent and beat steps; one instance holds the accent colour and one the beat
     * colour, and each reuses a single Runnable to hide its flash.
     */
    private class Blink implements Runnable {
        private final Drawable mPaint;
        private final Runnable mBlack = new Runnable() {
            @Override public void run() {
                mBackground.setAlpha(0.0f);
            }
        };

        Blink(PaintDrawable paint) {
            mPaint = paint;
        }

        /**
         * Does nothing once the engine has stopped. A pause mutes and skips light and vibration;
         * otherwise the volume follows mSoundOn on every beat, so a mute set while running keeps
         * holding.
         */
        @Override public void run() {
            if (mMetronome.isStarted()) {
                if (mPause) {
                    mSequence.volume(0.0f);
                } else {
                    if (mSoundOn) {
                        mSequence.volume(1.0f);
                    } else {
                        mSequence.volume(0.0f);
                    }

                    if (mLightOn) {
                        if (mBackground.getBackground() != mPaint) mBackground.setBackground(mPaint);
                        mBackground.setAlpha(1.0f);
                        // The flash is hidden 100 ms later by setting alpha to 0, leaving the
                        // drawable in place for the next blink.
                        mBackground.postDelayed(mBlack, 100L);
                    }

                    // Vibrates for 50 ms only if a vibrator was fetched in onCreate.
                    if (mVibrationOn && mVibrator != null) mVibrator.vibrate(50L);
                }
            }
        }
    }

    private void showUsage() {
        // Makes the overlay visible, then resets and restarts the usage animation, so a repeat
        // call plays it again from the start.
        mOverlay.setVisibility(View.VISIBLE);
        mUsageAnimation.reset();
        mOverlay.clearAnimation();
        mOverlay.startAnimation(mUsageAnimation);
    }
}
