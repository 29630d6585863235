package com.calrania.andronome.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Spinner;

/**
 * Edits the play mode (0 normal, 1 count-off, 2 ghost), the bar counts for count-off and ghost,
 * and the sound pack. The values are returned in finish().
 */
public class ModesDialog extends AppCompatActivity implements View.OnClickListener {
    private RadioButton mNormalButton;
    private RadioButton mCountOffButton;
    private Spinner mCountOffSpinner;
    private RadioButton mGhostButton;
    private Spinner mGhostSpinner;
    private Spinner mSoundSpinner;
    private int mMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.modes_dialog);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Defaults of 4 bars and sound pack 0 are used when neither saved state nor extras are
        // present.
        int countOffBars = 4, ghostBars = 4, soundPack = 0;
        Bundle bundle = getIntent().getExtras();
        if (savedInstanceState != null) {
            // Get data from last state
            mMode = savedInstanceState.getInt("mode");
            // Saved state comes before the intent extras. These keys are always written in
            // onSaveInstanceState, so no defaults are needed.
            countOffBars = savedInstanceState.getInt("count_off_bars");
            ghostBars = savedInstanceState.getInt("ghost_bars");
            soundPack = savedInstanceState.getInt("sound_pack");
        } else if (bundle != null) {
            // Get data from caller activity
            mMode = bundle.getInt("mode", 0);
            countOffBars = bundle.getInt("count_off_bars", 4);
            ghostBars = bundle.getInt("ghost_bars", 4);
            soundPack = bundle.getInt("sound_pack", 0);
        } else {
            mMode = 0;
        }

        mNormalButton = (RadioButton)findViewById(R.id.normal);
        mCountOffButton = (RadioButton)findViewById(R.id.count_off);
        mCountOffSpinner = (Spinner)findViewById(R.id.count_off_bars);
        mGhostButton = (RadioButton)findViewById(R.id.ghost);
        mGhostSpinner = (Spinner)findViewById(R.id.ghost_bars);
        mSoundSpinner = (Spinner)findViewById(R.id.sound);

        mNormalButton.setOnClickListener(this);
        mCountOffButton.setOnClickListener(this);
        mGhostButton.setOnClickListener(this);
        // Each bar spinner is enabled only while its mode is selected.
        setMode(mMode);
        setValue(mCountOffSpinner, countOffBars);
        setValue(mGhostSpinner, ghostBars);
        setSoundValue(mSoundSpinner, soundPack);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("mode", mMode);
        savedInstanceState.putInt("count_off_bars", getValue(mCountOffSpinner));
        savedInstanceState.putInt("ghost_bars", getValue(mGhostSpinner));
        savedInstanceState.putInt("sound_pack", getSoundValue(mSoundSpinner));
    }

    public void onClick(View v) {
        if (v == mNormalButton) {
            mMode = 0;
        } else if (v == mCountOffButton) {
            mMode = 1;
        } else if (v == mGhostButton) {
            mMode = 2;
        }
        setMode(mMode);
    }

    private void setMode(long mode) {
        mNormalButton.setChecked(mode == 0);
        mCountOffButton.setChecked(mode == 1);
        mCountOffSpinner.setEnabled(mode == 1);
        mGhostButton.setChecked(mode == 2);
        mGhostSpinner.setEnabled(mode == 2);
    }

    /**
     * Selects the entry whose text parses to value. If no entry matches, the spinner keeps its
     * current selection. Each entry must parse as an integer.
     */
    private void setValue(Spinner spinner, int value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (value == Integer.valueOf(spinner.getAdapter().getItem(i).toString())) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * The sound pack is stored as a position in the spinner, not as item text.
     */
    private void setSoundValue(Spinner spinner, int soundPack) {
        spinner.setSelection(soundPack);
    }

    private int getValue(Spinner spinner) {
        return Integer.valueOf(spinner.getSelectedItem().toString());
    }

    private int getSoundValue(Spinner spinner) {
        return spinner.getSelectedItemPosition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Up is treated like back, so finish() still returns the result.
        if(item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        // Always RESULT_OK, and it carries the current spinner values even if nothing was changed.
        Intent data = new Intent();
        data.putExtra("mode", mMode);
        data.putExtra("count_off_bars", getValue(mCountOffSpinner));
        data.putExtra("ghost_bars", getValue(mGhostSpinner));
        data.putExtra("sound_pack", getSoundValue(mSoundSpinner));
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }
}
