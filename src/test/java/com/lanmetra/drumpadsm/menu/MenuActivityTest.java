/*
 * Drives the menu screen under Robolectric and checks which fragment each menu button puts in the
 * single container, then follows the intents the screen starts. openPreset and the back key are
 * checked for the activity they open, the extras they carry and whether the menu finishes. A
 * second test writes a custom preset to the app's external files folder, taps it in the list and
 * feeds the started intent into MainActivity, so the list position is followed all the way to the
 * pads that play. Each test builds its own activity and idles the main looper before reading
 * fragments.
 */
package com.lanmetra.drumpadsm.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.widget.ListView;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.main.MainActivity;
import com.lanmetra.drumpadsm.main.Pad;
import com.lanmetra.drumpadsm.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * Button 0 means no click, so the first call reads the fragment the menu shows on start.
     * Idling runs the pending fragment transaction, and the size check fails if a transaction adds
     * a fragment instead of replacing the old one.
     */
    private static Fragment shown(MenuActivity menu, int button) {
        if (button != 0) menu.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, menu.getSupportFragmentManager().getFragments().size());
        return menu.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
    }

    @Test
    public void showsOneFragmentPerButtonAndOpensPresetsOrTheirTutorials() {
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertTrue(shown(menu, 0) instanceof DownloadablePresetsFragment);
        assertTrue(shown(menu, R.id.button_menu_tutorials) instanceof TutorialBasicFragment);
        assertTrue(shown(menu, R.id.button_menu_records) instanceof RecordsFragment);
        assertTrue(shown(menu, R.id.button_menu_settings) instanceof SettingsFragment);
        assertTrue(shown(menu, R.id.button_menu_presets) instanceof DownloadablePresetsFragment);

        // A tutorial request goes to TutorialActivity with both positions as int extras, and the
        // menu stays open beneath it.
        menu.openPreset(1, true, true);
        Intent tutorial = shadowOf(menu).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(1, tutorial.getIntExtra("preset_position", -1));
        assertEquals(1, tutorial.getIntExtra("tutorial_preset_position", -1));
        assertTrue(tutorial.getBooleanExtra("isPresetDownloadable", false));
        assertFalse(menu.isFinishing());

        // Unlike the tutorial case, the position travels as the String "0", and the menu finishes.
        menu.openPreset(0, false, false);
        Intent main = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("0", main.getStringExtra("preset_position"));
        assertFalse(main.getBooleanExtra("isPresetDownloadable", true));
        assertTrue(menu.isFinishing());

        // A fresh activity is needed because the one above is finishing.
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        menu.onBackPressed();
        Intent back = shadowOf(menu).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Back opens the main screen with no preset chosen.
        assertFalse(back.hasExtra("preset_position"));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void customPresetIsListedAndPlaysWithItsColoursInTapModeWithoutBeingStored() throws Exception {
        String dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/customPresets";
        new File(dir + "/7").mkdirs();
        String pads = "";
        // Twelve samples are copied from the bundled preset 0 so playback has real files. Pads 1
        // to 6 are green and 7 to 12 pink, and single quotes are swapped for double quotes before
        // the JSON is written.
        for (int n = 1; n <= 12; n++) {
            Files.copy(Paths.get("src/main/assets/0/0_" + n + ".wav"), Paths.get(dir + "/7/7_" + n + ".wav"));
            pads += (n > 1 ? "," : "") + "{'filename':'s" + n + "','color':'" + (n <= 6 ? "green" : "pink") + "'}";
        }
        // The second preset, so a tap must pass the list position (1), not the id (7).
        Files.write(Paths.get(dir + "/custom_presets_configuration.json"),
                ("{'presets':[{'id':'6','name':'Other','pads':[]},{'id':'7','name':'My Kit','pads':[" + pads + "]}]}").replace('\'', '"').getBytes());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        ListView list = (ListView) menu.findViewById(R.id.list_view_custom_presets);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("My Kit", list.getAdapter().getItem(1));
        // Clicking row 1 must send "1", the list position of the preset whose id is 7.
        list.performItemClick(null, 1, 1);
        Intent intent = shadowOf(menu).getNextStartedActivity();
        assertEquals("1", intent.getStringExtra("custom_preset"));

        // The intent the menu started is replayed into a real MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Pad[] padViews = ReflectionHelpers.getField(main, "pads");
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool"));
        for (int n = 1; n <= 12; n++) {
            Pad pad = padViews[n - 1];
            assertEquals(n <= 6 ? R.drawable.green_normal : R.drawable.pink_normal, shadowOf(pad.getBackground()).getCreatedFromResId());
            assertEquals("tap", ReflectionHelpers.getField(pad, "touchMode"));
            // The custom preset gives no touch mode or cut group, so every pad falls back to tap
            // mode and cut group -1.
            assertEquals(-1, (int) ReflectionHelpers.getField(pad, "cutGroup"));
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(sounds.wasPathPlayed(dir + "/7/7_" + n + ".wav"));
        }
        // Leaving through the menu button must not save currentPresetID for a custom preset.
        main.findViewById(R.id.mainActivityMenu).performClick();
        assertFalse(PreferenceManager.getDefaultSharedPreferences(main).contains("currentPresetID"));
    }
}
