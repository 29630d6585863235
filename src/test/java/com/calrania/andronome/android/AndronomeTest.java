package com.calrania.andronome.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndronomeTest {
    @Test
    public void firstStartShowsOneDefaultPreset() {
        Andronome activity = Robolectric.buildActivity(Andronome.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, ((ViewPager) activity.findViewById(R.id.preset_pager)).getAdapter().getCount());
        assertEquals(" 60", ((TextView) activity.findViewById(R.id.text_tempo)).getText().toString());
        assertEquals("A", ((TextView) activity.findViewById(R.id.button_signature)).getText().toString());
        assertEquals("P", ((TextView) activity.findViewById(R.id.button_subdivision)).getText().toString());
    }
}
