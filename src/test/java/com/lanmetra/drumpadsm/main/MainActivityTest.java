package com.lanmetra.drumpadsm.main;

import static org.junit.Assert.assertEquals;

import com.lanmetra.drumpadsm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnPresetZeroWithTwelveThemedPads() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(12, activity.pads.length);
        assertEquals(R.drawable.orange_normal, Shadows.shadowOf(activity.pads[0].getBackground()).getCreatedFromResId());
    }
}
