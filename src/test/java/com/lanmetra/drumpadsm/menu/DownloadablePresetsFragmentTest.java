/*
 * Checks the menu's preset list: the rows built from the presets configuration, the dialog each
 * row opens, downloading with and without a local backend, and the downloaded and favourite
 * filters. A finished download is recorded in the default shared preferences under the preset
 * name, with its position as a string. Its samples are unpacked under the external files folder as
 * position/position_n.wav. Favourites are stored as 1 or 0 under "Favorite_" plus the name.
 * Downloads end off the main thread, so tests idle the main looper in bounded polls until a toast
 * or a dialog shows.
 */
package com.lanmetra.drumpadsm.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.SoundPool;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.lanmetra.drumpadsm.Backend;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.main.MainActivity;
import com.lanmetra.drumpadsm.main.Pad;
import com.lanmetra.drumpadsm.tutorials.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class DownloadablePresetsFragmentTest {

    /**
     * Holds the download and favourite keys that the tests set up and assert on.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Downloaded samples are expected under this folder, such as ext/1/1_12.wav for preset
     * position 1.
     */
    private final String ext = RuntimeEnvironment.getApplication().getExternalFilesDir(null).toString();
    private MenuActivity menu;

    private RecyclerView list() {
        return (RecyclerView) menu.findViewById(R.id.recycler_view_presets);
    }

    /** Taps a row (laid out first) and returns the dialog it opens. */
    private MaterialDialog tap(int row) {
        // Without a measure and layout pass the list binds no view holders, and
        // findViewHolderForAdapterPosition returns null. A size of 1000 × 2000 holds all the rows
        // the tests use.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsPresetsNewestFirstWithTagLogoAndPaidMark() throws Exception {
        // With this configuration file in the app's files folder, the list shows three presets
        // rather than the two the other tests see.
        Files.copy(Paths.get("stubs/backend/data/preset_config.json"),
                Paths.get(RuntimeEnvironment.getApplication().getFilesDir() + "/presets_configuration.json"));
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        assertEquals(3, list().getAdapter().getItemCount());
        String[] rows = {"Night Drive Synthwave", "Deep House House", "Starter Kit Basics"};
        // Newest first means row 0 carries the highest-numbered logo.
        int[] logos = {R.drawable.preset_logo_2, R.drawable.preset_logo_1, R.drawable.preset_logo_0};
        for (int i = 0; i < 3; i++) {
            String title = tap(i).getTitleView().getText().toString();
            View row = list().findViewHolderForAdapterPosition(i).itemView;
            assertEquals(rows[i], text(row, R.id.text_view_preset_name) + " " + text(row, R.id.text_view_preset_tag));
            // The dialog title is the preset name alone, without the tag.
            assertTrue(rows[i].startsWith(title));
            assertEquals(logos[i], shadowOf(((ImageView) row.findViewById(R.id.image_view_preset_logo)).getDrawable()).getCreatedFromResId());
            // Only the first row shows the lock mark.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, row.findViewById(R.id.image_view_preset_lock).getVisibility());
        }
    }

    /** Idles the main looper until a toast or the existing-preset dialog shows. */
    private MaterialDialog awaitDownload() throws InterruptedException {
        // Waits at most 200 × 50 ms = 10 s. The existing-preset dialog is told apart by its
        // favourite button, and if neither it nor a toast shows, the wait fails.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            if (ShadowToast.getLatestToast() != null || dialog.findViewById(R.id.button_open_preset_favorite) != null) return dialog;
            Thread.sleep(50);
        }
        throw new AssertionError("the download did not end");
    }

    @Test
    public void newPresetShowsPreviewThenDownloadsUnpacksAndOffersIt() throws Exception {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // No server: the download fails with the no-internet toast.
        tap(1).getActionButton(DialogAction.POSITIVE).performClick();
        // The progress dialog is the latest one once the download has started.
        MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
        awaitDownload();
        assertEquals(menu.getString(R.string.connection_detector_no_internet), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        // The toast is reset so the null checks after the successful download see no stale toast.
        ShadowToast.reset();

        // The backend is closed when the block ends, whatever the assertions do.
        try (Backend backend = Backend.start()) {
            MaterialDialog dialog = tap(0);
            assertEquals("House", text(dialog.getCustomView(), R.id.text_view_new_tag));
            ImageView preview = (ImageView) dialog.findViewById(R.id.image_view_new_youtube_preview);
            // Idling lets the thumbnail load settle on the default image.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(R.drawable.thumbnail_default, shadowOf(preview.getDrawable()).getCreatedFromResId());
            // Clicking the preview starts an activity that views the preset's video link.
            preview.performClick();
            assertEquals("https://youtu.be/kLmNoPqRsTu", shadowOf(menu).getNextStartedActivity().getDataString());

            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            progress = (MaterialDialog) ShadowDialog.getLatestDialog();
            MaterialDialog existing = awaitDownload();
            assertEquals(null, ShadowToast.getLatestToast());
            assertFalse(progress.isShowing());
            // The progress reached 100 before the dialog closed.
            assertEquals(100, progress.getCurrentProgress());
            assertEquals("Deep House", existing.getTitleView().getText().toString());
            // The finished download is recorded as position 1, and its twelfth sample is unpacked.
            assertEquals("1", prefs.getString("Deep House", "0"));
            assertTrue(new File(ext + "/1/1_12.wav").isFile());

            // The bundled Starter Kit downloads too; its tutorial and the main screen use the bundled samples.
            tap(1).getActionButton(DialogAction.POSITIVE).performClick();
            existing = awaitDownload();
            assertEquals(null, ShadowToast.getLatestToast());
            assertEquals("Starter Kit", existing.getTitleView().getText().toString());
            // The dialog's negative button starts the tutorial for position 0.
            existing.getActionButton(DialogAction.NEGATIVE).performClick();
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(0, intent.getIntExtra("tutorial_preset_position", -1));
            TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intent).setup().get();
            // The tutorial's first pad reads the bundled asset path, not a file in external
            // storage.
            assertEquals("0/0_1.wav", ReflectionHelpers.getField(((Object[]) ReflectionHelpers.getField(tutorial, "pads"))[0], "soundPath"));
            tap(1).getActionButton(DialogAction.POSITIVE).performClick();
            // Save on the same row starts the main screen, whose first pad also uses the bundled
            // asset.
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
            assertEquals("0/0_1.wav", ReflectionHelpers.getField(((Pad[]) ReflectionHelpers.getField(main, "pads"))[0], "soundName"));
        }
    }

    @Test
    public void downloadEndingAfterTheListIsLeftOpensNoDialog() throws Exception {
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        try (Backend backend = Backend.start()) {
            tap(0).getActionButton(DialogAction.POSITIVE).performClick();
            MaterialDialog progress = (MaterialDialog) ShadowDialog.getLatestDialog();
            // Switching to the tutorials screen removes the list while the download is still
            // running. Executing pending transactions makes that happen before the download ends.
            menu.findViewById(R.id.button_menu_tutorials).performClick();
            menu.getSupportFragmentManager().executePendingTransactions();
            // Waits at most 200 × 50 ms for the download to dismiss its progress dialog.
            for (int i = 0; i < 200 && progress.isShowing(); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(progress.isShowing());
            // The download is still recorded even though the list is no longer there to offer it.
            assertEquals("1", prefs.getString("Deep House", "0"));
            assertSame(progress, ShadowDialog.getLatestDialog()); // no Open/Tutorial dialog without the list
        }
    }

    @Test
    public void downloadedPresetPlaysFromExternalFilesOffersTutorialAndTogglesFavourite() throws Exception {
        // Fakes a finished download of position 1 by marking it in the preferences and copying the
        // twelve bundled samples under the names a download would unpack.
        prefs.edit().putString("Deep House", "1").apply();
        new File(ext + "/1").mkdirs();
        for (int n = 1; n <= 12; n++) {
            Files.copy(Paths.get("src/main/assets/0/0_" + n + ".wav"), Paths.get(ext + "/1/1_" + n + ".wav"));
        }
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Row 0 is the downloaded preset, so its dialog is the existing-preset one with the
        // favourite star.
        MaterialDialog dialog = tap(0);
        View star = dialog.findViewById(R.id.button_open_preset_favorite);
        // Each click on the star flips the stored flag, first to 1 and then back to 0.
        star.performClick();
        assertEquals(1, prefs.getInt("Favorite_Deep House", 0));
        star.performClick();
        assertEquals(0, prefs.getInt("Favorite_Deep House", 0));

        // The negative button starts the tutorial for position 1, marked as downloadable.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        Intent tutorial = shadowOf(menu).getNextStartedActivity();
        assertEquals(1, tutorial.getIntExtra("tutorial_preset_position", -1));
        assertTrue(tutorial.getBooleanExtra("isPresetDownloadable", false));

        // The positive button starts the main screen for the preset, and building it from that
        // intent loads its pads.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        Pad[] pads = ReflectionHelpers.getField(main, "pads");
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(main, "soundPool"));
        // A down event alone plays a pad, and pad n - 1 must play the nth file from external
        // storage.
        for (int n = 1; n <= 12; n++) {
            pads[n - 1].dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertTrue(sounds.wasPathPlayed(ext + "/1/1_" + n + ".wav"));
        }
    }

    @Test
    public void filtersShowDownloadedOrFavouritesAndASecondTapShowsAll() {
        // Deep House counts as downloaded and Starter Kit as a favourite.
        prefs.edit().putString("Deep House", "1").putInt("Favorite_Starter Kit", 1).apply();
        menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        View downloaded = menu.findViewById(R.id.button_filter_download);
        View favourite = menu.findViewById(R.id.button_filter_favorite);

        // The downloaded filter leaves only Deep House.
        downloaded.performClick();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Deep House", tap(0).getTitleView().getText().toString());
        // Pressing favourite while the downloaded filter is on switches straight to favourites,
        // leaving only Starter Kit.
        favourite.performClick();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Starter Kit", tap(0).getTitleView().getText().toString());
        // A second press on the active filter shows all presets again, with Starter Kit back at
        // row 1.
        favourite.performClick();
        assertEquals("Starter Kit", tap(1).getTitleView().getText().toString());
        // Turning downloaded on and then off again also restores both rows.
        downloaded.performClick();
        downloaded.performClick();
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("Deep House", tap(0).getTitleView().getText().toString());
    }
}
