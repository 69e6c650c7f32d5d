/*
 * Exercises the recordings tab of the menu: listing the files in the recordings folder with their
 * durations, playing one in a listen dialog, and renaming, deleting and sharing. record writes a
 * real 16-bit stereo WAV and registers its duration with Robolectric's media shadows, which are
 * told the duration rather than reading it from the file. open builds the menu and switches to the
 * tab, and row idles, lays out the RecyclerView and finds a row by its name text. Dialogs are read
 * back through ShadowDialog after idling, and private fields of the fragment, the waveform and the
 * swipe helper are read by reflection.
 */
package com.lanmetra.drumpadsm.menu;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.R;
import com.masoudss.lib.WaveformSeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class RecordsFragmentTest {

    /**
     * This is the folder the fragment lists; record creates it.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "Trap Drum Pads Guru");
    private MenuActivity activity;
    private RecyclerView list;

    /** Writes a WAV of that many frames, loud then silent, and registers the duration its header gives. */
    private void record(String name, int frames) throws Exception {
        // This is the standard 44-byte WAV header: PCM, 2 channels, 44100 Hz, 176400 bytes per
        // second, 4 bytes per frame and 16 bits per sample, followed by a data size of frames * 4
        // bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + frames * 4).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes())
                .putInt(36 + frames * 4).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 2)
                .putInt(44100).putInt(176400).putShort((short) 4).putShort((short) 16).put("data".getBytes()).putInt(frames * 4);
        // i counts 16-bit samples, two per frame, so only the first half of the data is 8000 and
        // the rest is silent. For example, 44100 frames hold 88200 samples, of which 44100 are
        // loud.
        for (int i = 0; b.hasRemaining(); i++) {
            b.putShort((short) (i < frames ? 8000 : 0));
        }
        dir.mkdirs();
        String path = new File(dir, name).getPath();
        Files.write(Paths.get(path), b.array());
        // The duration comes from the header: the data size at offset 40, times 1000, over the
        // byte rate at offset 28. For 44100 frames that is 176400 * 1000 / 176400 = 1000 ms.
        int ms = (int) (b.getInt(40) * 1000L / b.getInt(28));
        // The retriever and the player are both shadows, so each is given the same duration.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    private RecordsFragment open() {
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        activity.findViewById(R.id.button_menu_records).performClick();
        shadowOf(getMainLooper()).idle();
        list = activity.findViewById(R.id.recycler_view_records);
        return (RecordsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The row showing that name, after animations end and a layout pass (which checks the adapter is consistent). */
    private View row(String name) {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.text_view_record_name))) {
                return list.getChildAt(i);
            }
        }
        // The result is null when no laid-out row shows the name, which the delete test relies on.
        return null;
    }

    private static MaterialDialog dialog() {
        shadowOf(getMainLooper()).idle();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * This is plain reflection on the object's own class, so the field must be declared there and
     * not in a superclass.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void listsEachRecordingWithItsDuration() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Durations must not depend on the zone: 1000 ms formatted as a time of day here would
        // read 30:01, not 00:01.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a half-hour offset
        try {
            record("a.wav", 44100);
            // 110250 frames make 2500 ms, which shows as 00:02, so part-seconds are dropped.
            record("b.wav", 88200 + 22050);
            // No duration is registered for this file, yet it is still listed, as 00:00.
            Files.write(new File(dir, "notes.txt").toPath(), new byte[4]); // no duration
            RecordsFragment fragment = open();
            assertEquals("00:01", text(row("a.wav"), R.id.text_view_record_duration));
            assertEquals("00:02", text(row("b.wav"), R.id.text_view_record_duration));
            assertEquals("00:00", text(row("notes.txt"), R.id.text_view_record_duration));

            // The view made again, with one more recording, keeps each name with its duration.
            record("c.wav", 44100 * 3);
            // Detaching and attaching rebuild the fragment's view without a new fragment, so the
            // folder is read again and must now include c.wav.
            activity.getSupportFragmentManager().beginTransaction().detach(fragment).commitNow();
            activity.getSupportFragmentManager().beginTransaction().attach(fragment).commitNow();
            list = activity.findViewById(R.id.recycler_view_records);
            // Rows are looked up by name, so only the pairing of each name with its duration is
            // checked, not the order.
            String[] durations = {"00:01", "00:02", "00:03", "00:00"};
            String[] names = {"a.wav", "b.wav", "c.wav", "notes.txt"};
            for (int i = 0; i < 4; i++) {
                assertEquals(durations[i], text(row(names[i]), R.id.text_view_record_duration));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void tapPlaysInTheListenDialogWithPauseResumeSeekAndStop() throws Exception {
        record("a.wav", 44100);
        RecordsFragment fragment = open();
        // The player is taken before the tap, so the later asserts prove that the fragment plays
        // through this same instance.
        MediaPlayer player = (MediaPlayer) field(fragment, "mediaPlayer");
        row("a.wav").performClick();
        MaterialDialog dialog = dialog();
        assertTrue(player.isPlaying());
        assertEquals("a.wav", dialog.getTitleView().getText().toString());
        WaveformSeekBar waveform = dialog.getCustomView().findViewById(R.id.waveformSeekBar);
        float[] bars = (float[]) field(waveform, "bars");
        // Bars hold sample peaks scaled to the 16-bit range, so the first bar is 8000 / 32768.
        assertEquals(8000 / 32768f, bars[0], 1e-6);
        assertEquals(0f, bars[49], 0f);

        // The play button toggles: the first click pauses and shows the play icon, and the second
        // resumes.
        View play = dialog.getCustomView().findViewById(R.id.buttonDialogListenRecordedPlay);
        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.icon_tutorial_play, shadowOf(play.getBackground()).getCreatedFromResId());
        play.performClick();
        assertTrue(player.isPlaying());

        // The waveform gets a 200-pixel width, so a touch at x 50 lies a quarter of the way along,
        // and a quarter of 1000 ms is 250 ms.
        waveform.layout(0, 0, 200, 80);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            waveform.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 50, 40, 0));
        }
        shadowOf(getMainLooper()).idle();
        assertEquals(250, player.getCurrentPosition());

        // Closing with the negative button resets the player to IDLE rather than pausing it, so
        // the next tap can give it a new data source.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());

        row("a.wav").performClick();
        dialog = dialog();
        assertTrue(player.isPlaying());
        // Volume keys return false, so the dialog leaves them to the system and stays open.
        assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))); // left to the volume
        assertTrue(dialog.isShowing());
        // Back dismisses the dialog and resets the player as well.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player).getState());
    }

    @Test
    public void renameRenamesTheFileAndRowUnlessEmptyUnchangedOrTaken() throws Exception {
        // The two lengths differ so the test can tell afterwards that c.wav still holds its own
        // data.
        record("a.wav", 4410);
        record("c.wav", 8820);
        open();
        // Empty, unchanged and taken names are each rejected, so every round starts again from
        // a.wav with "a" prefilled; only "b" renames it.
        for (String typed : new String[]{"", "a", "c", "b"}) {
            row("a.wav").findViewById(R.id.button_record_rename).performClick();
            MaterialDialog dialog = dialog();
            assertEquals("a", dialog.getInputEditText().getText().toString());
            dialog.getInputEditText().setText(typed);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
        }
        assertEquals(new HashSet<>(Arrays.asList("b.wav", "c.wav")), new HashSet<>(Arrays.asList(dir.list())));
        // 44 + 8820 * 4 = 35324 bytes, so c.wav was not overwritten by the file that was named
        // a.wav.
        assertEquals(44 + 8820 * 4, new File(dir, "c.wav").length());
        assertNotNull(row("b.wav"));
        assertNotNull(row("c.wav"));
    }

    @Test
    public void deleteFromTheRowOrBySwipeAsksFirstAndKeepsListAndFolderInStep() throws Exception {
        record("a.wav", 4410);
        record("b.wav", 4410);
        open();
        // The first delete uses the row's button and is confirmed with the positive action.
        row("a.wav").findViewById(R.id.button_record_delete).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(row("a.wav"));

        // ItemTouchHelper attaches itself as an item decoration, the only one on this list, and
        // its swipe callback is reached through its private field.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        ((ItemTouchHelper.Callback) field(helper, "mCallback")).onSwiped(list.getChildViewHolder(row("b.wav")), ItemTouchHelper.LEFT);
        MaterialDialog dialog = dialog();
        assertEquals("Delete b.wav?", dialog.getContentView().getText().toString());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertNotNull(row("b.wav"));
        // Only b.wav remains, so the first delete removed the file as well as the row.
        assertArrayEquals(new String[]{"b.wav"}, dir.list());
    }

    @Test
    public void shareOffersTheFileThroughTheFileProvider() throws Exception {
        record("a.wav", 4410);
        open();
        // The file is offered through a chooser that wraps a send intent, with a content URI from
        // the app's file provider instead of a file path.
        row("a.wav").findViewById(R.id.button_record_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(Uri.parse("content://com.lanmetra.drumpadsm.provider/recordings/a.wav"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
