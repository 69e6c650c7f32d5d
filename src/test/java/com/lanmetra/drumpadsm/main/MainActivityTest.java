/*
 * Drives MainActivity and the menu under Robolectric with SoundPool replaced by PoolShadow, which
 * logs every play, stop and release so tests can compare the log with expected entries. Helpers
 * send touches at fractions of a pad's width and identify a background by the drawable resource it
 * came from. Others read private fields by reflection and wait for the metronome's executor. Each
 * test starts its own activity and checks what a user would see or hear: pad playback, pitch
 * editing, the metronome, the exit and rate dialogs, the menu round trip, the storage permission
 * and loading a preset by intent.
 */
package com.lanmetra.drumpadsm.main;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.view.MotionEvent.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.view.*;
import android.widget.TextView;

import com.afollestad.materialdialogs.*;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.menu.MenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PoolShadow.class)
public class MainActivityTest {

    /** Loads get ids 1, 2... in order; playing sound n gives stream 100 + n; plays, stops and release are logged. */
    @Implements(SoundPool.class)
    public static class PoolShadow extends ShadowSoundPool {
        /**
         * Synchronized because the metronome plays from its own executor thread while the test
         * thread reads and clears the log.
         */
        final List<String> log = Collections.synchronizedList(new ArrayList<>());
        private int loads;
        /**
         * Each pool has its own counter, so a new pool created after the menu round trip numbers
         * its loads from 1 again.
         */
        @Implementation protected int _load(FileDescriptor fd, long offset, long length, int priority) { return ++loads; }
        /**
         * Only the sound id and rate are logged, so no test checks volume, priority or loop count.
         */
        @Implementation protected int _play(int id, float l, float r, int p, int loop, float rate, int piid) { log.add("play " + id + " " + rate); return 100 + id; }
        @Implementation protected void stop(int stream) { log.add("stop " + stream); }
        @Implementation protected void release() { log.add("release"); }
    }

    /**
     * Shadow.extract returns the PoolShadow bound to the given SoundPool, so every pool has its
     * own log.
     */
    static List<String> log(Object soundPool) { return ((PoolShadow) Shadow.extract(soundPool)).log; }

    static String last(List<String> log) { return log.get(log.size() - 1); }

    static void touch(Pad pad, int action, float fx, float fy) {
        // Both coordinates are scaled by the width, which treats the pad as square; for example,
        // (.9, .5) is near the right edge at half height.
        pad.dispatchTouchEvent(obtain(0, 0, action, pad.getWidth() * fx, pad.getWidth() * fy, 0));
    }

    static void press(Pad pad) { touch(pad, ACTION_DOWN, .5f, .5f); }

    /**
     * Returns the id of the drawable resource the background was created from, so tests can
     * compare states such as orange_normal and orange_pressed.
     */
    static int bg(View v) { return shadowOf(v.getBackground()).getCreatedFromResId(); }

    static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Waits (bounded) for a periodic task's first run on its real thread; gives the delay to its next run. */
    static long nextDelay(ScheduledThreadPoolExecutor ex, BooleanSupplier ran) throws Exception {
        // Polls in 10 ms steps for up to 500 rounds, about 5 seconds, until the task has run and
        // its next run is queued.
        for (int i = 0; i < 500 && !(ran.getAsBoolean() && ex.getQueue().peek() != null); i++) Thread.sleep(10);
        // The head of the executor's queue is the periodic task's next run, so its remaining delay
        // is at most one period.
        return ((ScheduledFuture<?>) ex.getQueue().peek()).getDelay(TimeUnit.MILLISECONDS);
    }

    /**
     * setup() runs the activity through create, start, postCreate, resume and visible.
     */
    static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * The position is a string, as MenuActivity sends it, not an int.
     */
    static Intent preset(String position, boolean downloadable) {
        return new Intent(app(), MainActivity.class).putExtra("preset_position", position).putExtra("isPresetDownloadable", downloadable);
    }

    static SharedPreferences prefs() { return PreferenceManager.getDefaultSharedPreferences(app()); }

    static void answer(Object materialDialog) { ((MaterialDialog) materialDialog).getActionButton(DialogAction.POSITIVE).performClick(); }

    @Test
    public void startsOnPresetZeroWithTwelveThemedPads() {
        // With no intent and fresh prefs, the screen opens on preset 0.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(12, activity.pads.length);
        assertEquals(R.drawable.orange_normal, shadowOf(activity.pads[0].getBackground()).getCreatedFromResId());
    }

    @Test
    public void padsPlayRetriggerHoldAndCutTheirGroup() {
        MainActivity a = start(null);
        List<String> log = log(a.soundPool);
        press(a.pads[0]);
        assertEquals(R.drawable.orange_pressed, bg(a.pads[0]));
        touch(a.pads[0], ACTION_UP, .5f, .5f);
        assertEquals(R.drawable.orange_normal, bg(a.pads[0]));
        press(a.pads[0]);
        // The first press stops stream 0 because nothing has played yet, then plays sound 1. The
        // retrigger stops stream 101 from that play before playing again, and releasing this pad
        // logs nothing.
        assertEquals(asList("stop 0", "play 1 1.0", "stop 101", "play 1 1.0"), log);
        log.clear();
        press(a.pads[9]); // hold
        touch(a.pads[9], ACTION_UP, .5f, .5f);
        press(a.pads[2]); // cut group of pads 3 and 4
        press(a.pads[3]);
        // Pad 10 is in hold mode, so releasing it stops its stream 110. Pads 3 and 4 share a cut
        // group: each press stops the group's streams, using stream 0 for a pad that never played,
        // so pressing pad 4 stops 103 before playing sound 4.
        assertEquals(asList("play 10 1.0", "stop 110", "stop 0", "stop 0", "play 3 1.0", "stop 0", "stop 103", "play 4 1.0"), log);
    }

    @Test
    public void pitchEditingChangesPitchAndModeFromArrowAreas() {
        MainActivity a = start(null);
        Pad p = a.pads[0];
        // Entering pitch editing labels each pad with its mode and pitch step; for example, pad 10
        // shows hold and 0.
        a.pitchButton.performClick();
        assertEquals("hold\n0", a.pads[9].getText().toString());
        // Touching the right edge raises the pitch step and the left edge lowers it; the bottom
        // sets hold and the top sets tap. A step of 1 gives a rate of 1.1.
        touch(p, ACTION_DOWN, .9f, .5f);
        touch(p, ACTION_UP, .9f, .5f);
        assertEquals("tap\n1", p.getText().toString());
        assertEquals(1.1f, p.pitch, 1e-4);
        // Touches made while editing also play the sound, at the new rate.
        assertEquals("play 1 " + p.pitch, last(log(a.soundPool)));
        assertEquals(R.drawable.pad_pitch_editing, bg(p));
        touch(p, ACTION_DOWN, .1f, .5f);
        assertEquals("tap\n0", p.getText().toString());
        assertEquals(1f, p.pitch, 1e-4);
        touch(p, ACTION_DOWN, .5f, .9f);
        assertEquals("hold\n0", p.getText().toString());
        touch(p, ACTION_DOWN, .5f, .1f);
        assertEquals("tap", p.touchMode);
        // Leaving pitch editing clears the labels and restores the normal backgrounds, except that
        // a locked pad shows its looped background.
        a.pads[1].locked = true;
        a.pitchButton.performClick();
        assertEquals("", p.getText().toString());
        assertEquals(R.drawable.orange_normal, bg(p));
        assertEquals(R.drawable.orange_looped, bg(a.pads[1]));
    }

    @Test
    public void metronomePickerSetsTempoAndClicksUntilStopped() throws Exception {
        MainActivity a = start(null);
        a.metronomeButton.performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView tempo = d.findViewById(R.id.textTempo);
        // The picker opens at 90 bpm. Forty decrements and a hundred increments are enough to pass
        // both ends, so 60 and 150 are its limits.
        assertEquals("90", tempo.getText().toString());
        for (int i = 0; i < 40; i++) d.findViewById(R.id.tempoMinus).performClick();
        assertEquals("60", tempo.getText().toString());
        for (int i = 0; i < 100; i++) d.findViewById(R.id.tempoPlus).performClick();
        assertEquals("150", tempo.getText().toString());
        d.findViewById(R.id.buttonDialogTempoPickerStart).performClick();
        // Start closes the dialog and switches the button to its active icon.
        assertFalse(d.isShowing());
        assertEquals(R.drawable.icon_metronome_active, bg(a.metronomeButton));
        Metronome m = a.metronome;
        ScheduledThreadPoolExecutor ex = (ScheduledThreadPoolExecutor) field(m, "executor");
        List<String> clicks = log(field(m, "soundPool"));
        // At 150 bpm one beat lasts 60000 / 150 = 400 ms, so the next click is due within 400 ms.
        assertTrue(nextDelay(ex, () -> !clicks.isEmpty()) <= 400); // 150 bpm
        m.start(150); // a second start replaces the first clicks
        // Starting again shuts the old executor down and creates a new one, so two click schedules
        // never run at the same time.
        assertTrue(ex.isShutdown());
        ex = (ScheduledThreadPoolExecutor) field(m, "executor");
        // Pressing the button while the metronome runs stops it, and the new executor must
        // terminate within 5 seconds.
        a.metronomeButton.performClick();
        assertTrue(ex.awaitTermination(5, TimeUnit.SECONDS));
        assertFalse(m.isRunning());
        assertEquals(R.drawable.icon_metronome_default, bg(a.metronomeButton));
        clicks.clear();
        // Running the click task directly three times shows that it alternates two sounds: the
        // first and third clicks match, and the first two are sounds 1 and 2 in either order.
        for (int i = 0; i < 3; i++) ((Runnable) field(m, "clickTask")).run();
        assertEquals(clicks.get(0), clicks.get(2));
        assertEquals(new HashSet<>(asList("play 1 1.0", "play 2 1.0")), new HashSet<>(clicks.subList(0, 2)));
        a.metronomeButton.performClick();
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel closes the picker and leaves the metronome stopped.
        d.findViewById(R.id.buttonDialogTempoPickerCancel).performClick();
        assertFalse(d.isShowing());
        assertFalse(m.isRunning());
    }

    @Test
    public void exitDialogStoresPresetButNotACustomOneAndFinishes() throws Exception {
        // Exiting asks first; confirming finishes the activity and stores the preset id along with
        // its downloadable flag.
        MainActivity a = start(preset("0", true));
        a.onBackPressed();
        answer(ShadowDialog.getLatestDialog());
        assertTrue(a.isFinishing());
        assertEquals("0", prefs().getString("currentPresetID", null));
        assertTrue(prefs().getBoolean("isPresetDownloadable", false));

        prefs().edit().clear().commit();
        File dir = new File(app().getExternalFilesDir(null), "customPresets");
        dir.mkdirs();
        // Twelve green pads are written as JSON with single quotes, which are turned into double
        // quotes before the file is written.
        String pads = String.join(",", Collections.nCopies(12, "{'filename':'s','color':'green'}"));
        Files.write(new File(dir, "custom_presets_configuration.json").toPath(),
                ("{'presets':[{'id':'7','name':'Mine','pads':[" + pads + "]}]}").replace('\'', '"').getBytes());
        MainActivity custom = start(new Intent(app(), MainActivity.class).putExtra("custom_preset", "0"));
        assertEquals(R.drawable.green_normal, bg(custom.pads[0]));
        custom.onBackPressed();
        answer(ShadowDialog.getLatestDialog());
        assertTrue(custom.isFinishing());
        // A custom preset is not stored, so after prefs were cleared no currentPresetID appears.
        assertFalse(prefs().contains("currentPresetID"));
    }

    @Test
    public void menuRoundTripReturnsToSamePresetOnANewPlayableScreen() throws Exception {
        MainActivity a = start(preset("0", true));
        a.metronomeButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonDialogTempoPickerStart).performClick();
        a.sequencerStartButton.performClick();
        // Opening the menu stops the metronome and the sequencer, releases the sound pool and
        // starts MenuActivity.
        a.menuButton.performClick();
        assertFalse(a.metronome.isRunning());
        assertFalse(a.sequencer.isRunning());
        assertTrue(log(a.soundPool).contains("release"));
        Intent toMenu = shadowOf(a).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), toMenu.getComponent().getClassName());

        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, toMenu).setup().get();
        menu.onBackPressed();
        // The menu's back press sends no extras, so the preset id, the flag and the first pad's
        // sound must come from what the first screen saved.
        MainActivity b = start(shadowOf(menu).getNextStartedActivity());
        assertEquals("0", b.presetId);
        assertTrue(b.presetDownloadable);
        assertEquals(a.pads[0].soundName, b.pads[0].soundName);
        press(b.pads[0]);
        assertTrue(last(log(b.soundPool)).startsWith("play"));
    }

    @Test
    public void screenBackFromTheMenuPlaysOnANewPool() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        SoundPool released = a.soundPool;
        a.menuButton.performClick();
        // The screen comes back through restart instead of being created again, and it still gets
        // a fresh pool in place of the released one.
        c.pause().stop().restart().start().resume();
        assertNotSame(released, a.soundPool);
        press(a.pads[0]);
        // The new pool numbers its loads from 1 again, so the first pad plays sound 1.
        assertEquals("play 1 1.0", last(log(a.soundPool)));
    }

    @Test
    public void rateDialogOpensStoreAndIsNotShownOnceRated() {
        MainActivity a = start(null);
        // With fresh prefs, the rate dialog is the latest dialog shown after start.
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.rate_title), d.getTitleView().getText().toString());
        answer(d);
        Intent store = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + a.getPackageName(), store.getDataString());
        assertTrue(prefs().getBoolean("isRated", false));
        int shown = ShadowDialog.getShownDialogs().size();
        start(null);
        // Once the app is rated, a second start shows no new dialog.
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void recordButtonAsksStoragePermissionAndToastsTheAnswer() {
        MainActivity a = start(null);
        ShadowActivity sa = shadowOf(a);
        // Any request made at start is kept, so the record button's own request can be told apart
        // from it.
        Object asked = sa.getLastRequestedPermission();
        a.recordButton.performClick();
        ShadowActivity.PermissionsRequest req = sa.getLastRequestedPermission();
        assertNotSame(asked, req);
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, req.requestedPermissions);
        // A grant result of 0 is PERMISSION_GRANTED, and the -1 used below is PERMISSION_DENIED.
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{0});
        assertEquals(a.getString(R.string.permissions_write_external_granted), ShadowToast.getTextOfLatestToast());

        // When a rationale is due, the button shows an explanation dialog instead of asking, and
        // the request is made only after that dialog's positive button.
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        a.recordButton.performClick();
        assertSame(req, sa.getLastRequestedPermission());
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.permissions_write_external_explanation), shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        assertNotSame(req, sa.getLastRequestedPermission());
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[]{-1});
        assertEquals(a.getString(R.string.permissions_write_external_denied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void presetIntentOpensThatPresetOrToastsMissingSamples() {
        MainActivity a = start(preset("0", false));
        // A sound name is the preset's folder plus the file; for example, pad 1 of preset 0 is
        // 0/0_1.wav.
        assertEquals("0/0_1.wav", a.pads[0].soundName);
        assertNull(ShadowToast.getLatestToast());
        MainActivity b = start(preset("1", false)); // only preset 0 has bundled samples
        assertEquals("Deep House", b.presetLibrary.presetName);
        assertEquals(R.drawable.blue_normal, bg(b.pads[0]));
        // Preset 1's name and colours still load, but its missing samples bring up the cannot-load
        // toast.
        assertEquals(b.getString(R.string.toast_alert_cannot_load_preset), ShadowToast.getTextOfLatestToast());
    }
}
