/*
 * Opens the tutorials tab of the menu and checks that its RecyclerView shows six basic tutorials,
 * each with its numbered title, the shared description string and its own thumbnail. It also
 * checks that tapping a row starts TutorialActivity for that position. The list is measured and
 * laid out by hand at 480 by 4000 pixels, tall enough for all six rows to be bound at once.
 */
package com.lanmetra.drumpadsm.menu;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialBasicFragmentTest {

    @Test
    public void tutorialsTabListsSixBasicTutorialsAndOpensTheTappedOne() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.findViewById(R.id.button_menu_tutorials).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = menu.findViewById(R.id.recycler_view_tutorial_basic);
        assertEquals(6, list.getAdapter().getItemCount());
        // Without this pass the RecyclerView has no children, and a shorter height would bind only
        // the rows that fit.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        assertEquals(6, list.getChildCount());

        int[] thumbnails = {R.drawable.tutorial_basic_1, R.drawable.tutorial_basic_2, R.drawable.tutorial_basic_3,
                R.drawable.tutorial_basic_4, R.drawable.tutorial_basic_5, R.drawable.tutorial_basic_6};
        for (int i = 0; i < 6; i++) {
            View row = list.getChildAt(i);
            assertEquals("Basic tutorial " + (i + 1), ((TextView) row.findViewById(R.id.text_view_tutorial_title)).getText().toString());
            // Every row shows description 1, whatever its number.
            assertEquals(menu.getString(R.string.tutorials_basic_description_1),
                    ((TextView) row.findViewById(R.id.text_view_tutorial_description)).getText().toString());
            ImageView thumbnail = row.findViewById(R.id.image_view_tutorial_thumbnail);
            assertEquals(thumbnails[i], shadowOf(thumbnail.getDrawable()).getCreatedFromResId());
        }

        // The fifth row passes its zero-based position, 4.
        list.getChildAt(4).performClick();
        Intent started = shadowOf(menu).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(4, started.getIntExtra("tutorial_basic_position", -1));
    }
}
