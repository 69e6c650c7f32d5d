/*
 * Exercises the pad recorder end to end under Robolectric: a MainActivity is built with storage
 * permission, the record button starts and stops recording, pad taps add events, and the answer
 * given in the save dialog decides whether a WAV mix is written to the recordings folder. Event
 * start times are pinned against the recorder's private start time so that sample offsets in the
 * mix come out exact. The written mix is checked byte by byte against the bundled assets scaled by
 * 0.42. One test calls loadSample directly with generated WAV files to check offsets, release
 * truncation and the end fade.
 */
package com.lanmetra.drumpadsm.main;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.MotionEvent;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PadRecorderTest {

    /**
     * Saved mixes land here, and the tests assert on its full listing, so they expect it to hold
     * only files they wrote themselves.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Trap Drum Pads Guru");

    /**
     * Reads the recorder's private start time by reflection, so a test can set each event's start
     * relative to it and get offsets that do not depend on wall-clock time.
     */
    private static long startTime(PadRecorder recorder) throws Exception {
        Field f = PadRecorder.class.getDeclaredField("startTime");
        f.setAccessible(true);
        return f.getLong(recorder);
    }

    /**
     * WAV header fields and 16-bit PCM samples are little-endian, and wrapping shares the array,
     * so reads see the file bytes exactly as they are.
     */
    private static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Permission is granted before the activity is built so that recording is allowed, and the
     * first click on the record button starts recording.
     */
    private static MainActivity startRecording() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.recordButton.performClick();
        return activity;
    }

    /**
     * Sends a down event and then an up event at (1,1), and each tap adds one event to the
     * recorder while recording, as the events checks show.
     */
    private static void tap(Pad pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Stops, types each text in turn into the save dialog's name field, presses the button and waits
     * (bounded) for the save thread to dismiss the processing dialog.
     */
    private static void stopAndAnswer(MainActivity activity, DialogAction action, String... typed) throws Exception {
        // The second click stops recording, and idling the main looper lets the save dialog appear
        // before it is fetched.
        activity.recordButton.performClick();
        shadowOf(getMainLooper()).idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Texts are set in order and only the last one stays, so passing a name and then an empty
        // string tests an erased name.
        for (String text : typed) {
            dialog.getInputEditText().setText(text);
        }
        dialog.getActionButton(action).performClick();
        // Polls for at most 250 × 20 ms = 5 s, and each idle runs what the save thread posted to
        // the main looper, including the dismissal of the processing dialog. The null check covers
        // answers that start no save.
        for (int i = 0; i < 250 && activity.processingDialog != null && activity.processingDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertFalse(activity.processingDialog != null && activity.processingDialog.isShowing());
    }

    /**
     * The buffer's capacity is the asset's full length with its header, which the length
     * assertions rely on.
     */
    private static ByteBuffer asset(MainActivity activity, String name) throws Exception {
        try (InputStream in = activity.getAssets().open(name)) {
            return le(in.readAllBytes());
        }
    }

    /** A 16-bit stereo 44100 Hz WAV header for that many data bytes, with room for them after it. */
    private static ByteBuffer wav(int dataBytes) {
        // The RIFF size counts everything after its own 8 bytes (36 + data). The fmt chunk is 16
        // bytes of PCM (1), with 2 channels, 44100 Hz, a byte rate of 44100 × 2 × 2 = 176400, a
        // block align of 4 and 16 bits. The position is left at 44 so callers can put samples
        // straight after the header; for example, wav(4) gives a 48-byte buffer whose RIFF size is
        // 40.
        return le(new byte[44 + dataBytes]).put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes())
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(44100).putInt(176400)
                .putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(dataBytes);
    }

    @Test
    public void recordsPadPressesAndSavesTheMixUnderTheTypedName() throws Exception {
        MainActivity activity = startRecording();
        // Starting a recording switches the record button to its active drawable.
        assertEquals(R.drawable.icon_record_active, shadowOf(activity.recordButton.getBackground()).getCreatedFromResId());
        tap(activity.pads[0]);
        tap(activity.pads[1]);
        // The second pad's event carries the second bundled sample of preset 0.
        assertEquals("0/0_2.wav", activity.recorder.events.get(1).getSampleName());
        // Pinning the starts at exactly 0 and 500 ms after recording start makes the second sample
        // begin 88200 bytes into the data.
        long t0 = startTime(activity.recorder);
        activity.recorder.events.get(0).setStartTime(t0);
        activity.recorder.events.get(1).setStartTime(t0 + 500);

        stopAndAnswer(activity, DialogAction.POSITIVE, "my beat");

        // The typed name is saved upper-cased, so "my beat" becomes "MY BEAT.wav".
        byte[] wav = Files.readAllBytes(new File(folder, "MY BEAT.wav").toPath());
        // The header must equal one freshly built for the file's own data length.
        assertArrayEquals(Arrays.copyOf(wav(wav.length - 44).array(), 44), Arrays.copyOf(wav, 44));
        ByteBuffer first = asset(activity, "0/0_1.wav");
        ByteBuffer second = asset(activity, "0/0_2.wav");
        ByteBuffer data = le(wav);
        // Whole samples (tap mode) scaled by 0.42, the second 500 ms (44100 shorts) in.
        assertEquals(44 + 44100 * 2 + second.capacity() - 44, wav.length);
        // Here i is a byte index valid in both files, since each has a 44-byte header. The middle
        // range must be silent, and the second sample is found 88200 bytes past its own position.
        for (int i = 44; i < 42000; i += 2) {
            assertEquals(Math.round(first.getShort(i) * 0.42), data.getShort(i));
            assertEquals(0, data.getShort(44100 + i));
            assertEquals(Math.round(second.getShort(i) * 0.42), data.getShort(88200 + i));
        }
    }

    @Test
    public void emptyOrErasedNameSavesUnderTheDefaultNameWhileCancelOrNothingPlayedWritesNothing() throws Exception {
        MainActivity activity = startRecording();
        // Stopping with nothing played and choosing Save writes nothing.
        stopAndAnswer(activity, DialogAction.POSITIVE);
        activity.recordButton.performClick();
        tap(activity.pads[0]);
        // Cancel drops the played events even when a name was typed.
        stopAndAnswer(activity, DialogAction.NEGATIVE, "dropped");
        assertTrue(activity.recorder.events.isEmpty());
        assertEquals(0, folder.list().length);

        activity.recordButton.performClick();
        tap(activity.pads[0]);
        // A name typed and erased again leaves the default name.
        stopAndAnswer(activity, DialogAction.POSITIVE, "oops", "");
        // The default name is upper-cased like a typed one, and it is the only file written.
        assertArrayEquals(new String[]{"TRAP DRUM PADS GURU - STARTER KIT 3.wav"}, folder.list());
    }

    @Test
    public void mixAddsEachSampleAtItsOffsetScaledBy042() throws Exception {
        // The recorder is driven directly with the application context. startRecording sets the
        // start time, and recording is enabled before any sample is loaded.
        PadRecorder recorder = new PadRecorder(RuntimeEnvironment.getApplication());
        recorder.startRecording();
        recorder.setRecordingEnabled(true);
        long t0 = startTime(recorder);
        // Loads 2000 shorts of value 1000 at the recording start. A stop time of 0 means the
        // sample is never released, so all of it counts.
        recorder.loadSample(file("a.wav", 2000, 1000), t0, 0, 1f);
        // 10 ms later: offset round(441) * 2 = 882 shorts; the mix grows to hold it.
        recorder.loadSample(file("b.wav", 2000, 2000), t0 + 10, 0, 1f);
        // Released after 5 ms: only round(220.5) * 2 = 442 shorts of it count.
        short[] mix = recorder.loadSample(file("c.wav", 1000, 100), t0, t0 + 5, 1f);

        // Each sample's last 1 % fades out linearly, and its last two shorts stay 0.
        short[] expected = new short[882 + 2000];
        // a and c both start at 0 and add together, and c spans only its 442 kept shorts and fades
        // over that length; b starts at 882.
        for (int i = 0; i < 2000; i++) {
            expected[i] += Math.round(faded(1000, i, 2000) * 0.42) + (i < 442 ? Math.round(faded(100, i, 442) * 0.42) : 0);
            expected[882 + i] += Math.round(faded(2000, i, 2000) * 0.42);
        }
        assertArrayEquals(expected, mix);
    }

    /**
     * The fade starts at length / 100 × 99 in integer maths. For length 2000 it starts at 1980,
     * and i = 1990 gives level × 10 / 20, which is half the level. For length 442 it starts at 396
     * and fades over 46 shorts.
     */
    private static long faded(int level, int i, int length) {
        int start = length / 100 * 99;
        return i >= length - 2 ? 0 : i < start ? level : Math.round(level * (double) (length - i) / (length - start));
    }

    @Test
    public void aSaveThatCannotBeWrittenToastsAndAsksForANameAgain() throws Exception {
        MainActivity activity = startRecording();
        tap(activity.pads[0]);
        activity.recorder.events.get(0).setStartTime(startTime(activity.recorder));
        // A name holding a slash cannot be saved, so the failure toast shows.
        stopAndAnswer(activity, DialogAction.POSITIVE, "ac/dc");
        assertEquals(activity.getString(R.string.toast_alert_cannot_save_record), ShadowToast.getTextOfLatestToast());
        // Idling shows the dialog that asks for a name again.
        shadowOf(getMainLooper()).idle();
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        again.onBackPressed(); // only Save or Cancel closes it
        assertTrue(again.isShowing());
        again.getInputEditText().setText("acdc");
        again.getActionButton(DialogAction.POSITIVE).performClick();
        for (int i = 0; i < 250 && activity.processingDialog.isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // One whole sample starting at the recording start gives a file exactly as long as the
        // asset, since both have 44-byte headers.
        assertEquals(asset(activity, "0/0_1.wav").capacity(), new File(folder, "ACDC.wav").length());

        // A downloaded preset whose samples are gone: nothing can be mixed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Preset position "1" is opened as downloadable, but its files were never placed in
        // external storage.
        MainActivity missing = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("preset_position", "1").putExtra("isPresetDownloadable", true)).setup().get();
        missing.recordButton.performClick();
        tap(missing.pads[0]);
        // The toast is cleared so the one checked next can only come from this save.
        ShadowToast.reset();
        stopAndAnswer(missing, DialogAction.POSITIVE);
        assertEquals(activity.getString(R.string.toast_alert_cannot_save_record), ShadowToast.getTextOfLatestToast());
        shadowOf(getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(missing.recorder.events.isEmpty());
        assertArrayEquals(new String[]{"ACDC.wav"}, folder.list());
    }

    /**
     * Writes a WAV of length shorts, all equal to value, into the app's external files folder, and
     * returns its path for loadSample.
     */
    private static String file(String name, int length, int value) throws Exception {
        ByteBuffer b = wav(length * 2);
        while (b.hasRemaining()) {
            b.putShort((short) value);
        }
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), b.array());
        return file.getPath();
    }
}
