/*
 * Lets the user choose a playback mode (normal, count-off or ghost), the bar counts for count-off
 * and ghost, and a sound pack, then hands the choices back as an activity result. onCreate takes
 * its starting values from saved state, else from the intent extras with defaults, else normal
 * mode with the defaults. The radio buttons update mMode, and setMode keeps the buttons and
 * spinners in step with it. finish, reached by up or back, reads the spinners and returns all four
 * values with RESULT_OK.
 */
package com.calrania.andronome.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

public class ModesDialog extends AppCompatActivity implements View.OnClickListener {
    private RadioButton mNormalButton;
    private RadioButton mCountOffButton;
    private Spinner mCountOffSpinner;
    private RadioButton mGhostButton;
    private Spinner mGhostSpinner;
    private Spinner mSoundSpinner;
    /**
     * Holds Andronome.MODE_NORMAL, MODE_COUNT_OFF or MODE_GHOST as set here; setMode checks
     * exactly one button for these three values.
     */
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modes_dialog);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults for when nothing is passed in: 4 bars each and the metronome sound.
        int countOffBars = 4, ghostBars = 4, soundPack = Andronome.SOUND_METRONOME;
        Bundle bundle = getIntent().getExtras();
        // Saved state wins over the intent. Its values are read without defaults because
        // onSaveInstanceState always writes all four.
        if (savedInstanceState != null) {
            // Get data from last state
            mMode = savedInstanceState.getInt(Andronome.BUNDLE_MODE);
            countOffBars = savedInstanceState.getInt(Andronome.BUNDLE_COUNT_OFF_BARS);
            ghostBars = savedInstanceState.getInt(Andronome.BUNDLE_GHOST_BARS);
            soundPack = savedInstanceState.getInt(Andronome.BUNDLE_SOUND_PACK);
        } else if (bundle != null) {
            // Get data from caller activity
            mMode = bundle.getInt(Andronome.BUNDLE_MODE, Andronome.MODE_NORMAL);
            countOffBars = bundle.getInt(Andronome.BUNDLE_COUNT_OFF_BARS, 4);
            ghostBars = bundle.getInt(Andronome.BUNDLE_GHOST_BARS, 4);
            soundPack = bundle.getInt(Andronome.BUNDLE_SOUND_PACK, Andronome.SOUND_METRONOME);
        } else {
            mMode = Andronome.MODE_NORMAL;
        }

        mNormalButton = findViewById(R.id.normal);
        mCountOffButton = findViewById(R.id.count_off);
        mCountOffSpinner = findViewById(R.id.count_off_bars);
        mGhostButton = findViewById(R.id.ghost);
        mGhostSpinner = findViewById(R.id.ghost_bars);
        mSoundSpinner = findViewById(R.id.sound);

        mNormalButton.setOnClickListener(this);
        mCountOffButton.setOnClickListener(this);
        mGhostButton.setOnClickListener(this);
        setMode(mMode);
        // Bar counts are matched by spinner text, while the sound pack is set by position.
        setValue(mCountOffSpinner, countOffBars);
        setValue(mGhostSpinner, ghostBars);
        setSoundValue(mSoundSpinner, soundPack);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(Andronome.BUNDLE_MODE, mMode);
        savedInstanceState.putInt(Andronome.BUNDLE_COUNT_OFF_BARS, getValue(mCountOffSpinner));
        savedInstanceState.putInt(Andronome.BUNDLE_GHOST_BARS, getValue(mGhostSpinner));
        savedInstanceState.putInt(Andronome.BUNDLE_SOUND_PACK, getSoundValue(mSoundSpinner));
    }

    /**
     * A click on any other view leaves mMode unchanged but still reapplies setMode.
     */
    public void onClick(View v) {
        if (v == mNormalButton) {
            mMode = Andronome.MODE_NORMAL;
        } else if (v == mCountOffButton) {
            mMode = Andronome.MODE_COUNT_OFF;
        } else if (v == mGhostButton) {
            mMode = Andronome.MODE_GHOST;
        }
        setMode(mMode);
    }

    /**
     * Each spinner is enabled only in its own mode. Any other value unchecks all three buttons and
     * disables both spinners.
     */
    private void setMode(long mode) {
        mNormalButton.setChecked(mode == Andronome.MODE_NORMAL);
        mCountOffButton.setChecked(mode == Andronome.MODE_COUNT_OFF);
        mCountOffSpinner.setEnabled(mode == Andronome.MODE_COUNT_OFF);
        mGhostButton.setChecked(mode == Andronome.MODE_GHOST);
        mGhostSpinner.setEnabled(mode == Andronome.MODE_GHOST);
    }

    /**
     * Selects the entry whose text reads as the same integer; for example, value 8 picks the entry
     * "8". With no match the selection stays as it was. Every entry must be integer text, or
     * Integer.valueOf throws.
     */
    private void setValue(Spinner spinner, int value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (value == Integer.valueOf(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * The sound pack number is used as a spinner position, so the spinner's entries must follow
     * the sound pack numbering.
     */
    private void setSoundValue(Spinner spinner, int soundPack) {
        spinner.setSelection(soundPack);
    }

    private int getValue(Spinner spinner) {
        // Reads the bar count back from the selected entry's text, the reverse of setValue.
        return Integer.valueOf(spinner.getSelectedItem().toString());
    }

    private int getSoundValue(Spinner spinner) {
        return spinner.getSelectedItemPosition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up goes through finish, so it returns the result just as back does.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // The result always carries all four values with RESULT_OK, whether or not anything
        // changed.
        Intent data = new Intent();
        data.putExtra(Andronome.BUNDLE_MODE, mMode);
        data.putExtra(Andronome.BUNDLE_COUNT_OFF_BARS, getValue(mCountOffSpinner));
        data.putExtra(Andronome.BUNDLE_GHOST_BARS, getValue(mGhostSpinner));
        data.putExtra(Andronome.BUNDLE_SOUND_PACK, getSoundValue(mSoundSpinner));
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }
}
