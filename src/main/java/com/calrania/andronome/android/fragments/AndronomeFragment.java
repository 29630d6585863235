/*
 * Builds a tempo screen: a large tempo readout that reacts to taps, flings, scrolls and long
 * presses, three pop-up keypads for digits, beats per bar and subdivision, and a lock button.
 * Requested changes go through the AndronomeControl host (the attaching Context), and the value
 * the host returns is what the fragment stores and shows. The exception is onCreateView on a
 * fragment that is not visible: there values are only shown, and setUserVisibleHint sends them
 * later. State lives in mTempo, mBeats, mSubdivision and mLocked, seeded from arguments in
 * onCreate. onAttach must run before onCreateView, because the view callbacks use the host and
 * gesture detector it sets up.
 */
package com.calrania.andronome.android.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.TextViewCompat;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calrania.andronome.android.R;
import com.calrania.andronome.android.enginome.Sequence;

import java.util.Locale;

/**
 * The fragment is the click listener for every button and the touch listener for the tempo text,
 * and it tells the sources apart by view id.
 */
public class AndronomeFragment extends Fragment implements View.OnClickListener, View.OnTouchListener {
    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    private static final String BUNDLE_VERSION = "version";
    private static final String BUNDLE_TEMPO = "tempo";
    private static final String BUNDLE_BEATS = "beats";
    private static final String BUNDLE_SUBDIVISION = "subdivision";
    private static final String BUNDLE_LOCKED = "locked";

    /**
     * Resolved from resources in onCreate. Being static, they are shared by all instances, each
     * new onCreate overwrites them, and they stay zero until the first onCreate runs.
     */
    private static int GREEN_COLOR;
    private static int RED_COLOR;

    /**
     * Times in milliseconds. tapTempo ignores a tap closer than MIN_TAP_TIME to the previous
     * accepted one. MAX_TAP_TIME is the longest average interval counted toward a tempo and also
     * the idle time after which the tap count resets.
     */
    private static final int MIN_TAP_TIME = 250;
    private static final int MAX_TAP_TIME = 1500;
    /**
     * Most intervals tapTempo averages into one tempo.
     */
    private static final int NUMBER_OF_TAPS = 4;
    /**
     * Milliseconds after the first typed digit before the typed number is committed as the tempo.
     */
    private static final long NUMBER_BUTTON_DELAY = 1500;

    private static PaintDrawable TAP_DRAWABLE;

    private TextView mTempoText;

    private View mSignatureKeypad;
    private View mSubdivisionKeypad;
    private View mNumberKeypad;

    private Button mLockButton;
    private Button mSignatureButton;
    private Button mSubdivisionButton;
    private Button mNumberButton;

    /**
     * 65 is also the fallback in onCreate; with this value onCreateView hides and disables the
     * lock button.
     */
    private int mVersion = 65;
    private int mTempo = 0;
    private int mBeats = 0;
    private int mSubdivision = 0;
    private boolean mLocked = false;

    /**
     * mNumberInput holds the digits typed so far, and mNumberPending is true while their commit is
     * scheduled.
     */
    private int mNumberInput = 0;
    private boolean mNumberPending = false;
    /**
     * Time of the latest touch down, and the count of touch downs since the last idle reset.
     */
    private long mLastTapDown = 0;
    private int mTaps = 0;
    /**
     * Slot 0 holds the newest accepted tap and slot i the tap from i taps earlier. All slots start
     * at zero, so the first real taps span far more than MAX_TAP_TIME and produce no tempo.
     */
    private long[] mTapTime = null;

    private GestureDetector mGestureDetector;
    /**
     * Host cast in onAttach; every tempo, signature, subdivision, lock and transport change goes
     * through it.
     */
    private AndronomeControl mControl;

    /**
     * Packs the initial state into arguments so onCreate can restore it when the framework
     * recreates the fragment.
     */
    public static AndronomeFragment newInstance(int version, int tempo, int beats, int subdivision, boolean locked) {
        AndronomeFragment fragment = new AndronomeFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_VERSION, version);
        args.putInt(BUNDLE_TEMPO, tempo);
        args.putInt(BUNDLE_BEATS, beats);
        args.putInt(BUNDLE_SUBDIVISION, subdivision);
        args.putBoolean(BUNDLE_LOCKED, locked);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The assignment inside the call sets GREEN_COLOR and also uses it as the colour of the
        // drawable passed to blink on each touch down.
        TAP_DRAWABLE = new PaintDrawable(GREEN_COLOR = getResources().getColor(R.color.green));
        RED_COLOR = getResources().getColor(R.color.red);

        // Without arguments, each field falls back to the same value as its declaration.
        mVersion = getArguments() != null ? getArguments().getInt(BUNDLE_VERSION) : 65;
        mTempo = getArguments() != null ? getArguments().getInt(BUNDLE_TEMPO) : 0;
        mBeats = getArguments() != null ? getArguments().getInt(BUNDLE_BEATS) : 0;
        mSubdivision = getArguments() != null ? getArguments().getInt(BUNDLE_SUBDIVISION) : 0;
        mLocked = getArguments() != null ? getArguments().getBoolean(BUNDLE_LOCKED) : false;

        // One slot for the newest tap plus NUMBER_OF_TAPS older ones.
        mTapTime = new long[NUMBER_OF_TAPS + 1];
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Throws ClassCastException if the host does not implement AndronomeControl.
        mControl = (AndronomeControl) context;

        // onTouch feeds this detector, which calls back into AndronomeGestureListener.
        mGestureDetector = new GestureDetector(context, new AndronomeGestureListener());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.andronome, container, false);

        mLockButton = v.findViewById(R.id.button_lock);
        mSignatureButton = v.findViewById(R.id.button_signature);
        mSubdivisionButton = v.findViewById(R.id.button_subdivision);
        mNumberButton = v.findViewById(R.id.button_keypad);

        mSignatureKeypad = v.findViewById(R.id.signature_keypad);
        // Keypads start closed. closeKeypad acts only on an enabled keypad: it shrinks it toward
        // its button and hides it once the 300 ms animation ends.
        closeKeypad(mSignatureKeypad, mSignatureButton);

        mSubdivisionKeypad = v.findViewById(R.id.subdivision_keypad);
        closeKeypad(mSubdivisionKeypad, mSubdivisionButton);

        mNumberKeypad = v.findViewById(R.id.number_keypad);
        closeKeypad(mNumberKeypad, mNumberButton);

        mTempoText = v.findViewById(R.id.text_tempo);
        // Touches on the tempo readout drive tapping, flinging, scrolling and long press through
        // onTouch.
        mTempoText.setOnTouchListener(this);

        // Text size is fitted uniformly between 32 and 600 in steps of 1, in the unit given by the
        // last argument.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mTempoText, 32, 600, 1, 1);

        mLockButton.setOnClickListener(this);

        mSignatureButton.setOnClickListener(this);
        mSubdivisionButton.setOnClickListener(this);
        mNumberButton.setOnClickListener(this);

        mNumberKeypad.findViewById(R.id.button_0).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_1).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_2).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_3).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_4).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_5).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_6).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_7).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_8).setOnClickListener(this);
        mNumberKeypad.findViewById(R.id.button_9).setOnClickListener(this);

        mSubdivisionKeypad.findViewById(R.id.button_quarters).setOnClickListener(this);
        mSubdivisionKeypad.findViewById(R.id.button_eights).setOnClickListener(this);
        mSubdivisionKeypad.findViewById(R.id.button_triplets).setOnClickListener(this);
        mSubdivisionKeypad.findViewById(R.id.button_sixteenths).setOnClickListener(this);

        // Signature buttons exist for 1 to 7, 9 to 11 and 13 to 15 beats; there is no button for 8
        // or 12.
        mSignatureKeypad.findViewById(R.id.button_1_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_2_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_3_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_4_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_5_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_6_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_7_4).setOnClickListener(this);

        mSignatureKeypad.findViewById(R.id.button_9_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_10_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_11_4).setOnClickListener(this);

        mSignatureKeypad.findViewById(R.id.button_13_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_14_4).setOnClickListener(this);
        mSignatureKeypad.findViewById(R.id.button_15_4).setOnClickListener(this);

        // The host is notified only if the fragment is visible. Otherwise the stored values are
        // just displayed, and setUserVisibleHint sends them once the fragment becomes visible.
        setTempo(mTempo, false, getUserVisibleHint());
        setSignature(mBeats, false, getUserVisibleHint());
        setSubdivision(mSubdivision, false, getUserVisibleHint());
        setLocked(mLocked, false, getUserVisibleHint());

        // Any other version shows and enables the lock button.
        if (65 == mVersion) {
            mLockButton.setVisibility(View.GONE);
            mLockButton.setEnabled(false);
        } else {
            mLockButton.setVisibility(View.VISIBLE);
            mLockButton.setEnabled(true);
        }

        mSignatureButton.setVisibility(View.VISIBLE);
        mSignatureButton.setEnabled(true);

        mSubdivisionButton.setVisibility(View.VISIBLE);
        mSubdivisionButton.setEnabled(true);

        mNumberButton.setVisibility(View.VISIBLE);
        mNumberButton.setEnabled(true);

        return v;
    }

    /**
     * When the fragment becomes visible while resumed, re-sends all four stored values to the host
     * with vibrate off. The isResumed check also keeps the setters away from views that
     * onCreateView has not built yet.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isResumed()) {
            setTempo(mTempo, false);
            setSignature(mBeats, false);
            setSubdivision(mSubdivision, false);
            setLocked(mLocked, false);
        }
    }

    /**
     * Keypad buttons do not check mLocked themselves. They rely on locking closing all three
     * keypads and on the toggle buttons refusing to open a keypad while locked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_0:
                numberInput(0);
                break;
            case R.id.button_1:
                numberInput(1);
                break;
            case R.id.button_2:
                numberInput(2);
                break;
            case R.id.button_3:
                numberInput(3);
                break;
            case R.id.button_4:
                numberInput(4);
                break;
            case R.id.button_5:
                numberInput(5);
                break;
            case R.id.button_6:
                numberInput(6);
                break;
            case R.id.button_7:
                numberInput(7);
                break;
            case R.id.button_8:
                numberInput(8);
                break;
            case R.id.button_9:
                numberInput(9);
                break;

            // Subdivision choices are sent to the host right away, with vibrate on.
            case R.id.button_quarters:
                setSubdivision(Sequence.QUARTERS, true);
                break;
            case R.id.button_eights:
                setSubdivision(Sequence.EIGHTS, true);
                break;
            case R.id.button_triplets:
                setSubdivision(Sequence.TRIPLETS, true);
                break;
            case R.id.button_sixteenths:
                setSubdivision(Sequence.SIXTEENTHS, true);
                break;

            case R.id.button_1_4:
                setSignature(1, true);
                break;
            case R.id.button_2_4:
                setSignature(2, true);
                break;
            case R.id.button_3_4:
                setSignature(3, true);
                break;
            case R.id.button_4_4:
                setSignature(4, true);
                break;
            case R.id.button_5_4:
                setSignature(5, true);
                break;
            case R.id.button_6_4:
                setSignature(6, true);
                break;
            case R.id.button_7_4:
                setSignature(7, true);
                break;
            case R.id.button_9_4:
                setSignature(9, true);
                break;
            case R.id.button_10_4:
                setSignature(10, true);
                break;
            case R.id.button_11_4:
                setSignature(11, true);
                break;
            case R.id.button_13_4:
                setSignature(13, true);
                break;
            case R.id.button_14_4:
                setSignature(14, true);
                break;
            case R.id.button_15_4:
                setSignature(15, true);
                break;

            // The four toggle buttons share one case. The lock button works regardless of the lock
            // and closes every keypad; while locked, the three keypad toggles only show a toast.
            case R.id.button_lock:
            case R.id.button_signature:
            case R.id.button_subdivision:
            case R.id.button_keypad:
                if (view.getId() == R.id.button_lock) {
                    toggleLock(true);
                    closeKeypad(mSignatureKeypad, mSignatureButton);
                    closeKeypad(mSubdivisionKeypad, mSubdivisionButton);
                    closeKeypad(mNumberKeypad, mNumberButton);
                    break;
                }

                if (mLocked) {
                    Toast.makeText(getContext(), R.string.toast_locked, Toast.LENGTH_LONG).show();
                    break;
                }

                if (view.getId() == R.id.button_signature) {
                    // A keypad's enabled flag is its open state. Opening one first closes the
                    // other two, so only one stays open.
                    if (mSignatureKeypad.isEnabled()) {
                        closeKeypad(mSignatureKeypad, mSignatureButton);
                    } else {
                        closeKeypad(mSubdivisionKeypad, mSubdivisionButton);
                        closeKeypad(mNumberKeypad, mNumberButton);
                        openKeypad(mSignatureKeypad);
                    }
                } else if (view.getId() == R.id.button_subdivision) {
                    if (mSubdivisionKeypad.isEnabled()) {
                        closeKeypad(mSubdivisionKeypad, mSubdivisionButton);
                    } else {
                        closeKeypad(mSignatureKeypad, mSignatureButton);
                        closeKeypad(mNumberKeypad, mNumberButton);
                        openKeypad(mSubdivisionKeypad);
                    }
                } else if (view.getId() == R.id.button_keypad) {
                    if (mNumberKeypad.isEnabled()) {
                        closeKeypad(mNumberKeypad, mNumberButton);
                    } else {
                        closeKeypad(mSignatureKeypad, mSignatureButton);
                        closeKeypad(mSubdivisionKeypad, mSubdivisionButton);
                        openKeypad(mNumberKeypad);
                    }
                }
                break;
        }
    }

    /**
     * Returns true for every key listed, even when the lock suppresses the action, so those keys
     * are consumed either way. Start/stop and stop ignore the lock. Up and down step the tempo by
     * one, and digits feed the same number entry as the keypad.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                mControl.startStop();

                ret = true;
                break;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                mControl.stop();
                ret = true;
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                if (!mLocked) {
                    increase();
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!mLocked) {
                    decrease();
                }

                ret = true;
                break;

            case KeyEvent.KEYCODE_0:
                if (!mLocked) {
                    numberInput(0);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_1:
                if (!mLocked) {
                    numberInput(1);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_2:
                if (!mLocked) {
                    numberInput(2);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_3:
                if (!mLocked) {
                    numberInput(3);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_4:
                if (!mLocked) {
                    numberInput(4);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_5:
                if (!mLocked) {
                    numberInput(5);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_6:
                if (!mLocked) {
                    numberInput(6);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_7:
                if (!mLocked) {
                    numberInput(7);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_8:
                if (!mLocked) {
                    numberInput(8);
                }

                ret = true;
                break;
            case KeyEvent.KEYCODE_9:
                if (!mLocked) {
                    numberInput(9);
                }

                ret = true;
                break;
        }

        return ret;
    }

    /**
     * Every touch goes to the gesture detector. On finger lift, adjust(0) re-sends the current
     * tempo with vibrate true, after scroll steps that passed false.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean ret = mGestureDetector.onTouchEvent(event);
        int action = event.getAction();

        if (MotionEvent.ACTION_UP == (action & MotionEvent.ACTION_MASK)) {
            adjust(0);
        }

        return ret;
    }

    private void increase() {
        adjust(1);
    }

    private void decrease() {
        adjust(-1);
    }

    private void adjust(int step) {
        adjust(step, true);
    }

    /**
     * Relative change through setTempo with notify on, so the host decides the stored tempo.
     */
    private void adjust(int step, boolean vibrate) {
        setTempo(mTempo + step, vibrate);
    }

    private void setTempo(int tempo) {
        setTempo(tempo, true);
    }

    private void setTempo(int tempo, boolean vibrate) {
        setTempo(tempo, vibrate, true);
    }

    /**
     * With notify, the host's returned tempo replaces the requested one; without it, the value is
     * taken as given. The text is padded to three characters, so 90 shows as " 90".
     */
    private void setTempo(int tempo, boolean vibrate, boolean notify) {
        if (notify) {
            mTempo = mControl.setTempo(tempo, vibrate);
        } else {
            mTempo = tempo;
        }
        mTempoText.setText(String.format(Locale.getDefault(), "%3d", mTempo));
    }

    /**
     * Marks the keypad open at once, then animates it over 300 ms from its collapsed state back to
     * full scale at its laid-out position. An already enabled keypad is left as it is.
     */
    private void openKeypad(View v) {
        if (!v.isEnabled()) {
            v.setEnabled(true);
            v.setVisibility(View.VISIBLE);
            v.setClickable(true);

            ObjectAnimator anim = ObjectAnimator
                    .ofPropertyValuesHolder(v,
                            PropertyValuesHolder.ofFloat("ScaleX", 1),
                            PropertyValuesHolder.ofFloat("ScaleY", 1),
                            PropertyValuesHolder.ofFloat("TranslationX", 0),
                            PropertyValuesHolder.ofFloat("TranslationY", 0));

           anim.setDuration(300);
           anim.start();
        }
    }

    /**
     * Shrinks the keypad to nothing while sliding it three quarters of the horizontal and half of
     * the vertical way toward its button. For example, a button 200 px right of and 100 px below
     * the keypad puts the end point 150 px right and 50 px down.
     */
    private void closeKeypad(final View v, Button b) {
        if (v.isEnabled()) {
            Point p1 = getLocationOnScreen(v);
            Point p2 = getLocationOnScreen(b);

            ObjectAnimator anim = ObjectAnimator
                    .ofPropertyValuesHolder(v,
                            PropertyValuesHolder.ofFloat("ScaleX", 0),
                            PropertyValuesHolder.ofFloat("ScaleY", 0),
                            PropertyValuesHolder.ofFloat("TranslationX", (p2.x - p1.x) * 0.75f),
                            PropertyValuesHolder.ofFloat("TranslationY", (p2.y - p1.y) * 0.5f));

            anim.setDuration(300);
            anim.start();

            // The keypad stays enabled, and so still counts as open, until this runs after the
            // animation's duration.
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(false);
                    v.setVisibility(View.GONE);
                    v.setClickable(false);
                }
            }, anim.getDuration());
        }
    }

    private void numberInput(int digit) {
        // Only the first digit of an entry schedules the commit, even when it is 0. Digits typed
        // within NUMBER_BUTTON_DELAY extend the same number, which is then sent once and reset to 0.
        if (!mNumberPending) {
            mNumberPending = true;
            mTempoText.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTempo(mNumberInput);
                    mNumberInput = 0;
                    mNumberPending = false;
                }
            }, NUMBER_BUTTON_DELAY);
        }

        // Keeps only the last three digits: typing 1, 2, 3, 4 shows 1, 12, 123, then 234. The
        // readout shows the typed number instead of the tempo until the commit.
        mNumberInput = (mNumberInput * 10 + digit) % 1000;
        mTempoText.setText(String.format(Locale.getDefault(), "%3d", mNumberInput));
    }

    private void setSignature(int beats, boolean vibrate) {
        setSignature(beats, vibrate, true);
    }

    /**
     * Follows the same notify rule as setTempo. The button label is the letter offset from 'A' by
     * beats minus one, so 4 beats gives 'D'.
     */
    private void setSignature(int beats, boolean vibrate, boolean notify) {
        if (notify) {
            mBeats = mControl.setSignature(beats, vibrate);
        } else {
            mBeats = beats;
        }
        mSignatureButton.setText(Character.toString((char) ('A' + mBeats - 1)));

        ((Button) mSignatureKeypad.findViewById(R.id.button_15_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_14_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_13_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_11_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_10_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_9_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_7_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_6_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_5_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_4_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_3_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_2_4)).setTextColor(Color.LTGRAY);
        ((Button) mSignatureKeypad.findViewById(R.id.button_1_4)).setTextColor(Color.LTGRAY);

        // Every button is greyed first, then the one matching the stored beats turns green. A
        // value with no button, such as 8 or 12, leaves all of them grey.
        switch (mBeats) {
            case 1:
                ((Button) mSignatureKeypad.findViewById(R.id.button_1_4)).setTextColor(GREEN_COLOR);
                break;
            case 2:
                ((Button) mSignatureKeypad.findViewById(R.id.button_2_4)).setTextColor(GREEN_COLOR);
                break;
            case 3:
                ((Button) mSignatureKeypad.findViewById(R.id.button_3_4)).setTextColor(GREEN_COLOR);
                break;
            case 4:
                ((Button) mSignatureKeypad.findViewById(R.id.button_4_4)).setTextColor(GREEN_COLOR);
                break;
            case 5:
                ((Button) mSignatureKeypad.findViewById(R.id.button_5_4)).setTextColor(GREEN_COLOR);
                break;
            case 6:
                ((Button) mSignatureKeypad.findViewById(R.id.button_6_4)).setTextColor(GREEN_COLOR);
                break;
            case 7:
                ((Button) mSignatureKeypad.findViewById(R.id.button_7_4)).setTextColor(GREEN_COLOR);
                break;
            case 9:
                ((Button) mSignatureKeypad.findViewById(R.id.button_9_4)).setTextColor(GREEN_COLOR);
                break;
            case 10:
                ((Button) mSignatureKeypad.findViewById(R.id.button_10_4)).setTextColor(GREEN_COLOR);
                break;
            case 11:
                ((Button) mSignatureKeypad.findViewById(R.id.button_11_4)).setTextColor(GREEN_COLOR);
                break;
            case 13:
                ((Button) mSignatureKeypad.findViewById(R.id.button_13_4)).setTextColor(GREEN_COLOR);
                break;
            case 14:
                ((Button) mSignatureKeypad.findViewById(R.id.button_14_4)).setTextColor(GREEN_COLOR);
                break;
            case 15:
                ((Button) mSignatureKeypad.findViewById(R.id.button_15_4)).setTextColor(GREEN_COLOR);
                break;
        }
    }

    private void setSubdivision(int subdivision, boolean vibrate) {
        setSubdivision(subdivision, vibrate, true);
    }

    /**
     * Follows the same notify rule as setTempo. The label is the letter offset from 'P' by the
     * subdivision minus one, and the matching keypad button turns green after all four are greyed.
     */
    private void setSubdivision(int subdivision, boolean vibrate, boolean notify) {
        if (notify) {
            mSubdivision = mControl.setSubdivision(subdivision, vibrate);
        } else {
            mSubdivision = subdivision;
        }
        mSubdivisionButton.setText(Character.toString((char) ('P' + mSubdivision - 1)));

        ((Button) mSubdivisionKeypad.findViewById(R.id.button_quarters)).setTextColor(Color.LTGRAY);
        ((Button) mSubdivisionKeypad.findViewById(R.id.button_eights)).setTextColor(Color.LTGRAY);
        ((Button) mSubdivisionKeypad.findViewById(R.id.button_triplets)).setTextColor(Color.LTGRAY);
        ((Button) mSubdivisionKeypad.findViewById(R.id.button_sixteenths)).setTextColor(Color.LTGRAY);

        switch (mSubdivision) {
            case Sequence.SIXTEENTHS:
                ((Button) mSubdivisionKeypad.findViewById(R.id.button_sixteenths)).setTextColor(GREEN_COLOR);
                break;
            case Sequence.TRIPLETS:
                ((Button) mSubdivisionKeypad.findViewById(R.id.button_triplets)).setTextColor(GREEN_COLOR);
                break;
            case Sequence.EIGHTS:
                ((Button) mSubdivisionKeypad.findViewById(R.id.button_eights)).setTextColor(GREEN_COLOR);
                break;
            case Sequence.QUARTERS:
                ((Button) mSubdivisionKeypad.findViewById(R.id.button_quarters)).setTextColor(GREEN_COLOR);
                break;
        }
    }

    private void toggleLock(boolean vibrate) {
        setLocked(!mLocked, vibrate);
    }

    private void setLocked(boolean locked, boolean vibrate) {
        setLocked(locked, vibrate, true);
    }

    /**
     * The label and colour follow the value the host returns, not the requested one: red "Y" when
     * locked, grey "X" otherwise.
     */
    private void setLocked(boolean locked, boolean vibrate, boolean notify) {
        if (notify) {
            mLocked = mControl.setLocked(locked, vibrate);
        } else {
            mLocked = locked;
        }

        if (mLocked) {
            mLockButton.setText("Y");
            mLockButton.setTextColor(RED_COLOR);
        } else {
            mLockButton.setText("X");
            mLockButton.setTextColor(Color.LTGRAY);
        }
    }

    /**
     * Ignores a tap within MIN_TAP_TIME of the last accepted one. Otherwise it stores the tap in
     * slot 0, then walks i from NUMBER_OF_TAPS down to 1, shifting each slot one place older as it
     * goes. The tempo comes from the widest span of i intervals that averages under MAX_TAP_TIME
     * each. Example: taps at t, t+500 and t+1000 ms leave slot 2 at t on the third tap, so i = 2
     * gives 60000 * 2 / 1000 = 120.
     */
    private void tapTempo(long tapTime) {
        if (null != mTapTime && tapTime - mTapTime[0] > MIN_TAP_TIME) {
            mTapTime[0] = tapTime;

            int tempo = 0;

            // Slot i is tested before it is overwritten, so at that point it still holds the tap
            // from i taps ago.
            for (int i = NUMBER_OF_TAPS; i > 0; --i) {
                // Only the first qualifying i, the one with the most intervals, sets the tempo.
                if (0 == tempo
                        && i * MAX_TAP_TIME > mTapTime[0] - mTapTime[i]) {
                    tempo = 60 * 1000 * i / (int) (mTapTime[0] - mTapTime[i]);

                    setTempo(tempo);
                }

                mTapTime[i] = mTapTime[i - 1];
            }
        }
    }

    /**
     * Host callbacks. Each setter returns the value the host applied, and the fragment stores and
     * shows that value.
     */
    public interface AndronomeControl {
        int setTempo(int tempo, boolean vibrate);
        int setSignature(int signature, boolean vibrate);
        int setSubdivision(int subdivision, boolean vibrate);
        boolean setLocked(boolean lock, boolean vibrate);

        void blink(PaintDrawable drawable);

        boolean isStarted();
        boolean isPaused();

        void start();
        void stop();
        void pause();
        void startStop();
    }

    /**
     * Turns gestures on the tempo readout into tempo steps, tap tempo and transport control, and
     * shares the fragment's tap state.
     */
    private class AndronomeGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Scroll distance carried between onScroll calls, so slow drags still add up to whole
         * steps.
         */
        private float mScrollDistanceX = 0;
        private float mScrollDistanceY = 0;

        /**
         * Only mostly vertical flings count. Upward flings have negative velocityY, so they raise
         * the tempo by one step per 64 px/s: -1280 px/s adds 20. The fling is consumed even when
         * locked.
         */
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean ret = false;
            if (Math.abs(velocityY) > Math.abs(velocityX)) {
                if (!mLocked) {
                    adjust((int) (-velocityY / 64));
                }

                ret = true;
            }
            return ret;
        }

        /**
         * distanceY is positive when the finger moves up, so each 32 px of accumulated upward drag
         * adds one step, without vibrating. The remainder carries over: 70 px gives a step of 2
         * and leaves 6. Whichever axis dominates resets the other, and the horizontal total is
         * trimmed the same way.
         */
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean ret = false;
            mScrollDistanceX += distanceX;
            mScrollDistanceY += distanceY;
            if (Math.abs(mScrollDistanceY) > Math.abs(mScrollDistanceX)) {
                if (!mLocked) {
                    adjust((int) (mScrollDistanceY / 32), false);
                }
                mScrollDistanceY %= 32;
                mScrollDistanceX = 0;

                ret = true;
            } else {
                mScrollDistanceX %=32;
                mScrollDistanceY = 0;
            }

            return ret;
        }

        /**
         * Every touch down, whether or not it ends as a tap, is timed, blinks the tap drawable and
         * counts toward mTaps.
         */
        public boolean onDown(MotionEvent e) {
            mLastTapDown = System.currentTimeMillis();

            mControl.blink(TAP_DRAWABLE);

            ++mTaps;

            return true;
        }

        /**
         * The first tap of a series toggles between pause and start. Later taps, when unlocked,
         * feed tapTempo, pause the host and schedule a restart on the next beat after the touch
         * down.
         */
        public boolean onSingleTapUp (MotionEvent e) {
            if (1 == mTaps) {
                if (mControl.isStarted()) {
                    mControl.pause();
                } else {
                    mControl.start();
                }
            }

            if (!mLocked) {
                tapTempo(mLastTapDown);

                if (1 < mTaps) {
                    // Time left until one beat after the touch down: at 120 bpm, 500 ms after it.
                    long delay = mLastTapDown + 60 * 1000 / mTempo - System.currentTimeMillis();
                    mControl.pause();
                    mTempoText.getHandler().postDelayed(new Runnable() {
                        // Captured when the runnable is created. Any newer touch down changes
                        // mTaps, so only the restart scheduled by the latest tap runs.
                        final int taps = mTaps;

                        @Override
                        public void run() {
                            if (taps == mTaps) {
                                mControl.start();
                            }
                        }
                    }, delay);
                }
            }

            // After MAX_TAP_TIME, a host that is still paused is stopped, so a lone tap on a
            // running host stops it 1500 ms later. The tap count resets only if no touch down
            // arrived in that time.
            mTempoText.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mControl.isPaused()) {
                        mControl.stop();
                    }

                    if (mLastTapDown + MAX_TAP_TIME < System.currentTimeMillis()) {
                        mTaps = 0;
                    }
                }
            }, MAX_TAP_TIME);

            return false;
        }

        /**
         * A long press stops the host regardless of the lock.
         */
        public void onLongPress(MotionEvent e) {
            mControl.stop();
        }

    }

    /**
     * Returns the view's top-left corner in screen coordinates, which closeKeypad uses to aim its
     * animation.
     */
    private static Point getLocationOnScreen(View v) {
        int[] locationOnScreen = new int[2];
        v.getLocationOnScreen(locationOnScreen);
        return new Point(locationOnScreen[0], locationOnScreen[1]);
    }
}
