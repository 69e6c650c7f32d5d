/*
 * Checks the settings tab: Google sign-in with the coin balance, the light pad theme switch and
 * the outward link buttons. openSettings builds the menu and switches to the tab. awaitCoins polls
 * the coins text while idling the main looper, because the balance arrives from background tasks
 * that post back to it. Tests that need the server run inside a Backend, closed by
 * try-with-resources, and the default shared preferences carry the account, email, coin amount and
 * hash between the fragment and those tasks. One test swaps ShadowPausedAsyncTask's executor so
 * the screen can be checked before a task runs.
 */
package com.lanmetra.drumpadsm.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.lanmetra.drumpadsm.Backend;
import com.lanmetra.drumpadsm.R;
import com.lanmetra.drumpadsm.download.AuthTask;
import com.lanmetra.drumpadsm.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * These are the application's default preferences, which the fragment and MainActivity read as
     * well.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private MenuActivity activity;

    private SettingsFragment openSettings() {
        activity = Robolectric.buildActivity(MenuActivity.class).setup().get();
        activity.findViewById(R.id.button_menu_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.menu_fragment_container);
    }

    /** Idles the main looper until the coins view shows that amount (bounded): the tasks end off the main thread. */
    private void awaitCoins(String amount) throws InterruptedException {
        TextView coins = activity.findViewById(R.id.text_view_coins);
        // The loop runs at most 200 rounds of 25 ms, about five seconds, and then the assert
        // reports the last text seen.
        for (int i = 0; i < 200 && !amount.equals(coins.getText().toString()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(amount, coins.getText().toString());
    }

    @Test
    public void signInStoresAccountAndShowsCoins() throws Exception {
        SettingsFragment fragment = openSettings();
        Button account = activity.findViewById(R.id.button_account);
        String label = account.getText().toString();
        account.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        // The support library packs the fragment's index into the upper bits of the request code,
        // so only the low 16 bits are compared.
        assertEquals(9001, signIn.requestCode & 0xffff);

        // Cancelled: Google's side returns only a status.
        fragment.onActivityResult(9001, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertFalse(prefs.contains("account_name"));
        assertEquals(label, account.getText().toString());

        GoogleSignInAccount acct = GoogleSignInAccount.zaa("{\"displayName\":\"Ann Example\",\"email\":\"ann@example.com\","
                + "\"expirationTime\":\"4102444800\",\"grantedScopes\":[\"email\"],\"obfuscatedIdentifier\":\"ann\"}");
        Intent signedIn = new Intent().putExtra("googleSignInAccount", acct);
        // No server: the account is kept and the stored amount shown.
        prefs.edit().putString("coin_amount", "7").commit();
        // Without a Backend the server can't be reached, so the coins fall back to the stored "7".
        fragment.onActivityResult(9001, Activity.RESULT_OK, signedIn);
        assertEquals("Ann Example", account.getText().toString());
        awaitCoins("7");
        try (Backend backend = Backend.start()) {
            // This time the result goes through the activity, which must route it to the fragment
            // by its request code.
            shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signedIn);
            assertEquals("Ann Example", prefs.getString("account_name", null));
            assertEquals("ann@example.com", prefs.getString("account_email", null));
            // With a server, the balance is fetched and a 32-character user hash is saved
            // alongside the account.
            awaitCoins("100");
            assertEquals(32, prefs.getString("userhash", "").length());
        }
    }

    @Test
    public void storedEmailShowsBalanceFromServer() throws Exception {
        try (Backend backend = Backend.start()) {
            // The email is registered with the server first, and get() waits for it, so the
            // balance exists before the screen opens.
            new AuthTask(RuntimeEnvironment.getApplication(), "saved@example.com").execute().get();
            prefs.edit().putString("coin_amount", "3").putString("account_email", "saved@example.com")
                    .putString("account_name", "Saved").commit();
            // Tasks wait for the test's go (5 s at most): the screen shows, with the layout's 0, before the balance arrives.
            CountDownLatch go = new CountDownLatch(1);
            // Every task runs on its own thread that waits for the latch, so the screen cannot
            // show the balance before the test allows it.
            ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
                try {
                    go.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                task.run();
            }).start());
            openSettings();
            // The layout's 0 is shown, not the stored 3, while the task waits.
            assertEquals("0", ((TextView) activity.findViewById(R.id.text_view_coins)).getText().toString());
            go.countDown();
            awaitCoins("100");
            Button account = activity.findViewById(R.id.button_account);
            assertEquals("Saved", account.getText().toString());
            account.performClick();
            // A stored account counts as signed in: the button shows the stored name, and tapping
            // it starts no sign-in.
            assertNull(shadowOf(activity).getNextStartedActivityForResult());
        }
    }

    @Test
    public void lightPadSwitchThemesMainScreenPads() {
        openSettings();
        Switch light = activity.findViewById(R.id.switch_pad_light);
        // The switch stores the theme as soon as it is clicked.
        light.performClick();
        assertEquals("light", prefs.getString("padTheme", null));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pad = main.findViewById(R.id.pad1);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // With the light theme, an orange pad uses its light pressed drawable, while pink pad 4
        // keeps the ordinary pink one.
        assertEquals(R.drawable.orange_light_pressed, shadowOf(pad.getBackground()).getCreatedFromResId());
        View pink = main.findViewById(R.id.pad4);
        pink.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals(R.drawable.pink_pressed, shadowOf(pink.getBackground()).getCreatedFromResId());

        // A second click stores "default" again.
        light.performClick();
        assertEquals("default", prefs.getString("padTheme", null));
    }

    @Test
    public void linksStartViewIntents() {
        openSettings();
        int[] buttons = {R.id.button_contact_us, R.id.button_more_apps, R.id.button_rate_us, R.id.button_privacy_policy,
                R.id.button_vk, R.id.button_facebook, R.id.button_youtube};
        for (int id : buttons) {
            activity.findViewById(id).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            String scheme = intent.getData().getScheme();
            // Contact us starts a mail app with SENDTO and a mailto address. Every other button
            // starts VIEW with an http or https address.
            if (id == R.id.button_contact_us) assertEquals(Intent.ACTION_SENDTO + " mailto", intent.getAction() + " " + scheme);
            else assertTrue(Intent.ACTION_VIEW.equals(intent.getAction()) && scheme.startsWith("http"));
        }
    }
}
