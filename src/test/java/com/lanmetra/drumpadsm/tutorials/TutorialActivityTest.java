/*
 * Drives TutorialActivity, where a preset's twelve pads are played along with a tutorial, through
 * its modes. In learn mode each step's pads stay lit until touched, in live mode each metronome
 * beat flashes its pads, and in listen mode the beats also sound. Tutorials start from a basic
 * position or from a downloaded preset's positions in the intent. Private state such as the pads,
 * the metronome, its executor and its beat task is read by reflection. beatTask stops the
 * metronome's own executor so that beat can run single ticks on a worker thread and idle the main
 * looper to apply what they post. Other tests cover the BPM dialog, pausing and destroying,
 * unreadable files and the five-page how-to dialog.
 */
package com.lanmetra.drumpadsm.tutorials;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.main.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private static TutorialActivity start(Intent intent) {
        // setClass gives the intent its component and keeps whatever extras the caller put in.
        intent.setClass(RuntimeEnvironment.getApplication(), TutorialActivity.class);
        return Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
    }

    private static TutorialActivity basic(int position) {
        return start(new Intent().putExtra("tutorial_basic_position", position));
    }

    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static PadTutorial[] pads(TutorialActivity a) throws Exception {
        return (PadTutorial[]) field(a, "pads");
    }

    private static String text(TutorialActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int bg(View v) {
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /**
     * This advances the main looper's clock, which runs delayed posts such as the end of a pad
     * flash.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A full press and release, followed by 200 ms of looper time so that delayed work after the
     * touch runs.
     */
    private static void tap(View pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        idle(200);
    }

    /** Stops the metronome's own executor so the test alone drives its beats. */
    private static BeatTask beatTask(TutorialActivity a) throws Exception {
        Metronome metronome = (Metronome) field(a, "metronome");
        ScheduledThreadPoolExecutor executor = (ScheduledThreadPoolExecutor) field(metronome, "executor");
        // shutdownNow and the wait stop the executor's thread from ticking during the test, and
        // idling 300 ms runs any beat it had already posted.
        executor.shutdownNow();
        executor.awaitTermination(5, TimeUnit.SECONDS);
        idle(300);
        BeatTask task = (BeatTask) field(metronome, "beatTask");
        // -1 puts the task back before its first beat, so the first tick the test runs is the one
        // before beat 0.
        task.beatIndex = -1;
        return task;
    }

    /** One tick off the main thread, as the executor runs it; the beat is posted to the main looper. */
    private static void beat(BeatTask task) throws Exception {
        // The task runs on a separate thread so it posts to the main looper as it does from the
        // executor. The join comes before the idle, or the post could be missed.
        Thread tick = new Thread(task);
        tick.start();
        tick.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(TutorialActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void basicTutorialUsesPresetZeroAndItsEntry() throws Exception {
        TutorialActivity a = basic(2); // bpm 100, disabled 1, 2, 3, 6..11
        PadTutorial[] pads = pads(a);
        // Disabled pads show custom_pad, and pad 12's sound comes from the bundled preset 0
        // folder.
        assertEquals("BPM 100", text(a, R.id.button_tutorial_bpm));
        assertEquals(R.drawable.orange_normal, bg(pads[0]));
        assertEquals(R.drawable.pink_normal, bg(pads[4]));
        assertEquals(R.drawable.custom_pad, bg(pads[1]));
        assertEquals("0/0_12.wav", pads[11].soundPath);

        tap(pads[1]);
        // A disabled pad plays nothing and keeps stream ID 0, while pad 1 gets stream 1.
        assertEquals(0, pads[1].getPadStreamID()); // disabled: not played
        tap(pads[0]);
        assertEquals(1, pads[0].getPadStreamID());
    }

    @Test
    public void bpmDialogChangesTempoAndRestartsARunningMetronome() throws Exception {
        TutorialActivity a = basic(0); // bpm 90
        click(a, R.id.button_tutorial_bpm);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar seekBar = dialog.findViewById(R.id.seekbar_tutorial_dialog_set_bpm);
        // The seek bar holds BPM minus 50: 90 gives 40, 70 gives 120 and 30 gives 80.
        assertEquals(40, seekBar.getProgress());
        seekBar.setProgress(70);
        assertEquals("BPM 120", text(a, R.id.button_tutorial_bpm));
        // A tempo change starts a metronome only if one was already running.
        assertNull(field(a, "metronome")); // nothing running, nothing started
        dialog.findViewById(R.id.button_tutorial_dialog_bpm_done).performClick();
        assertFalse(dialog.isShowing());

        click(a, R.id.button_tutorial_learn);
        click(a, R.id.button_tutorial_start);
        Metronome running = (Metronome) field(a, "metronome");
        assertEquals(120, running.bpm);
        click(a, R.id.button_tutorial_bpm);
        seekBar = ShadowDialog.getLatestDialog().findViewById(R.id.seekbar_tutorial_dialog_set_bpm);
        assertEquals(70, seekBar.getProgress());
        seekBar.setProgress(30);
        Metronome restarted = (Metronome) field(a, "metronome");
        // A running metronome is replaced: the old one stops and a new one runs at 80.
        assertFalse(running.isRunning());
        assertTrue(restarted.isRunning());
        assertEquals(80, restarted.bpm);
        // This stops the new metronome so no ticks outlive the test.
        click(a, R.id.button_tutorial_start);
    }

    @Test
    public void learnModeLightsEachStepUntilAllItsPadsAreTouched() throws Exception {
        TutorialActivity a = basic(1); // steps [0,2] [2] [1,2] [2] [0,2] [0] [1,2] [3]
        PadTutorial[] pads = pads(a);
        assertEquals("LEARN", text(a, R.id.button_tutorial_learn));
        click(a, R.id.button_tutorial_start);
        // Learn mode lights both pads of the first step [0,2] and leaves the others normal.
        assertEquals(R.drawable.orange_pressed, bg(pads[0]));
        assertEquals(R.drawable.orange_pressed, bg(pads[2]));
        assertEquals(R.drawable.orange_normal, bg(pads[1]));

        // Preview is ignored while a tutorial plays, so no metronome is created.
        click(a, R.id.button_tutorial_preview); // ignored while playing
        assertNull(field(a, "metronome"));
        // A wrong pad and a second hit on pad 0 don't complete the step, so pad 2 stays lit.
        tap(pads[1]); // wrong pad
        tap(pads[0]);
        tap(pads[0]); // a repeated hit counts once
        assertEquals(R.drawable.orange_pressed, bg(pads[2]));
        tap(pads[2]);
        // Once pads 0 and 2 are both touched, the next step [2] is lit and pad 0 goes back to
        // normal.
        assertEquals(R.drawable.orange_pressed, bg(pads[2])); // step [2]
        assertEquals(R.drawable.orange_normal, bg(pads[0]));

        int[][] rest = {{2}, {1, 2}, {2}, {0, 2}, {0}, {1, 2}, {3}};
        for (int[] step : rest) {
            for (int pad : step) {
                tap(pads[pad]);
            }
        }
        // After the last step, [3], the tutorial wraps to its first step.
        assertEquals(R.drawable.orange_pressed, bg(pads[0])); // started over at [0,2]
        assertEquals(R.drawable.orange_pressed, bg(pads[2]));
        assertEquals(R.drawable.pink_normal, bg(pads[3]));

        // Stopping unlights the current step.
        click(a, R.id.button_tutorial_start);
        assertEquals(R.drawable.orange_normal, bg(pads[0]));
        assertEquals(R.drawable.orange_normal, bg(pads[2]));
    }

    @Test
    public void liveModeFlashesEachBeatsPads() throws Exception {
        TutorialActivity a = basic(2); // [0] [] [4] ...
        PadTutorial[] pads = pads(a);
        click(a, R.id.button_tutorial_learn);
        // The learn button toggles to LIVE.
        assertEquals("LIVE", text(a, R.id.button_tutorial_learn));
        click(a, R.id.button_tutorial_start);
        Metronome metronome = (Metronome) field(a, "metronome");
        BeatTask task = beatTask(a);

        // Beats now come only from the test's own ticks.
        beat(task); // the first tick, before beat 0
        assertEquals(R.drawable.orange_normal, bg(pads[0]));
        beat(task);
        assertEquals(R.drawable.orange_pressed, bg(pads[0]));
        // Live mode flashes the pad without playing it, and the flash ends within 200 ms.
        assertEquals(0, pads[0].getPadStreamID()); // flashes only, no sound
        idle(200);
        assertEquals(R.drawable.orange_normal, bg(pads[0]));
        // An empty step lights nothing, and the next beat lights pink pad 4.
        beat(task); // a rest
        beat(task);
        assertEquals(R.drawable.pink_pressed, bg(pads[4]));

        // Stopping shuts the metronome down and clears the field.
        click(a, R.id.button_tutorial_start);
        assertFalse(metronome.isRunning());
        assertNull(field(a, "metronome"));
    }

    @Test
    public void listenPlaysTheBeatsUntilPressedAgain() throws Exception {
        TutorialActivity a = basic(0); // [0] [2] ...
        PadTutorial[] pads = pads(a);
        click(a, R.id.button_tutorial_preview);
        // While listening, the button shows the stop text.
        assertEquals(a.getString(R.string.tutorials_menu_stop_listen), text(a, R.id.button_tutorial_preview));
        Metronome metronome = (Metronome) field(a, "metronome");
        BeatTask task = beatTask(a);

        beat(task); // the first tick, before beat 0
        beat(task);
        beat(task);
        assertEquals(R.drawable.orange_pressed, bg(pads[2]));
        // Listening plays as well as lights: pad 2 gets stream 1 while pad 1 stays at 0.
        assertEquals(1, pads[2].getPadStreamID());
        assertEquals(0, pads[1].getPadStreamID());

        // Start does nothing while listening, but the learn and live toggle still flips, here back
        // to LEARN, and the metronome keeps running.
        click(a, R.id.button_tutorial_start); // ignored while listening
        click(a, R.id.button_tutorial_learn);
        assertEquals("LEARN", text(a, R.id.button_tutorial_learn));
        assertTrue(metronome.isRunning());
        // A second press stops listening, restores the label and drops the metronome.
        click(a, R.id.button_tutorial_preview);
        assertEquals(a.getString(R.string.tutorials_menu_listen), text(a, R.id.button_tutorial_preview));
        assertFalse(metronome.isRunning());
        assertNull(field(a, "metronome"));
    }

    /**
     * The sound pool is shadowed by MainActivityTest's PoolShadow, whose log list records the
     * calls this test reads back.
     */
    @Test
    @Config(shadows = MainActivityTest.PoolShadow.class)
    public void pausedAndResumedScreenStopsAndStillSoundsUntilDestroyed() throws Exception {
        ActivityController<TutorialActivity> c = Robolectric.buildActivity(TutorialActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TutorialActivity.class).putExtra("tutorial_basic_position", 2)).setup();
        TutorialActivity a = c.get();
        click(a, R.id.button_tutorial_learn); // LIVE
        click(a, R.id.button_tutorial_start);
        // After a pause and resume, the start button still toggles, ending on the play icon, and a
        // pad tap still plays. Destroying the screen releases the sound pool.
        c.pause().resume();
        click(a, R.id.button_tutorial_start);
        assertEquals(R.drawable.icon_tutorial_play, bg(a.findViewById(R.id.button_tutorial_start)));
        tap(pads(a)[0]);
        List<String> log = ReflectionHelpers.getField(Shadow.extract(a.soundPool), "log");
        assertEquals("play 1 1.0", log.get(log.size() - 1));
        c.pause().stop().destroy();
        assertEquals("release", log.get(log.size() - 1));
    }

    @Test
    public void unreadableTutorialsCloseTheScreenAndUnreadablePresetsPauseSafely() throws Exception {
        File tutorials = new File(RuntimeEnvironment.getApplication().getFilesDir(), "basic_tutorials.json");
        tutorials.mkdirs(); // a folder where the file is looked for: reading it fails
        TutorialActivity a = basic(0);
        // The screen shows a toast and finishes itself.
        assertEquals(a.getString(R.string.toast_alert_cannot_load_preset), ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        tutorials.delete();

        // An unreadable presets file must not make the screen throw at any point from creation to
        // destroy.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "presets_configuration.json").mkdirs();
        Robolectric.buildActivity(TutorialActivity.class, new Intent().putExtra("tutorial_basic_position", 0))
                .setup().pause().stop().destroy();
    }

    @Test
    public void howToUseShowsFivePagesUntilDone() throws Exception {
        TutorialActivity a = basic(0);
        // On a first start the how-to dialog is shown, found here by its tag.
        DialogFragment howTo = (DialogFragment) a.getFragmentManager().findFragmentByTag("tutorialHowToUseDialogFragment");
        View v = howTo.getView();
        TextView description = v.findViewById(R.id.text_view_tutorial_how_to_use_description);
        Button next = v.findViewById(R.id.button_tutorial_how_to_use_next);
        Button back = v.findViewById(R.id.button_tutorial_how_to_use_back);
        assertEquals(a.getString(R.string.tutorials_how_to_use_page_1), description.getText().toString());
        assertEquals(View.INVISIBLE, back.getVisibility());

        // Four clicks from page 1 reach page 5, where Next reads OK.
        for (int i = 0; i < 4; i++) {
            next.performClick();
        }
        assertEquals(a.getString(R.string.tutorials_how_to_use_page_5), description.getText().toString());
        assertEquals("OK", next.getText().toString());
        back.performClick();
        assertEquals(a.getString(R.string.tutorials_how_to_use_page_4), description.getText().toString());
        assertEquals("Next", next.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        // The first click returns to page 5, then OK closes the dialog and stores "done".
        next.performClick();
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(a.getFragmentManager().findFragmentByTag("tutorialHowToUseDialogFragment"));
        assertEquals("done", PreferenceManager.getDefaultSharedPreferences(a).getString("tutorials_how_to_use", null));

        // With "done" stored, a new screen shows no how-to dialog.
        TutorialActivity again = basic(1);
        assertNull(again.getFragmentManager().findFragmentByTag("tutorialHowToUseDialogFragment"));
    }

    @Test
    public void downloadedPresetTutorialPlaysSamplesFromExternalFiles() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "1");
        dir.mkdirs();
        for (int i = 1; i <= 12; i++) {
            // 48 zero bytes are enough for the files to exist, since only the path handed to the
            // sound pool is checked.
            try (FileOutputStream out = new FileOutputStream(new File(dir, "1_" + i + ".wav"))) {
                out.write(new byte[48]);
            }
        }
        TutorialActivity a = start(new Intent().putExtra("preset_position", 1)
                .putExtra("tutorial_preset_position", 1).putExtra("isPresetDownloadable", true));
        PadTutorial[] pads = pads(a);
        // Downloaded preset 1 brings its own tempo and colours, and pad 6 is disabled.
        assertEquals("BPM 118", text(a, R.id.button_tutorial_bpm));
        assertEquals(R.drawable.blue_normal, bg(pads[0]));
        assertEquals(R.drawable.custom_pad, bg(pads[5]));
        String first = new File(dir, "1_1.wav").getPath();
        // The pads point at the copy in external files, not at a bundled asset.
        assertEquals(first, pads[0].soundPath);

        tap(pads[0]);
        assertTrue(shadowOf(a.soundPool).wasPathPlayed(first));
    }
}
