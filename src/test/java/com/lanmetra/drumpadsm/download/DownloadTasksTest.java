/*
 * Runs the download tasks under Robolectric against a backend process started once for the class
 * and stopped after it. Each test checks what a task returns and which prefs and files it writes.
 * The cases covered are the configuration and tutorial update, sign-in, balance, bought presets
 * and purchase checks, plus no network and replies missing a field. Tasks run through
 * execute().get(), which blocks until each one finishes.
 */
package com.lanmetra.drumpadsm.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.lanmetra.drumpadsm.Backend;
import com.lanmetra.drumpadsm.main.MainActivity;
import com.lanmetra.drumpadsm.presets.PresetLoader;

import org.json.JSONException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest {

    /**
     * Started once for the class, so whatever one test records on it stays there for later tests.
     */
    private static Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = Backend.start();
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        backend.close();
    }

    private String signIn(String email) throws Exception {
        // Signs in and returns the hash that AuthTask stored, which is the identity the other
        // tasks are called with.
        new AuthTask(app, email).execute().get();
        return prefs.getString("userhash", null);
    }

    @Test
    public void mainActivityUpdatesConfigAndTutorialsOnce() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polls every 50 ms for up to 200 rounds, about 10 seconds, for the update started by
        // MainActivity to store tutorial version 2.
        for (int i = 0; i < 200 && prefs.getInt("currentTutorialBasicVersion", 0) != 2; i++) Thread.sleep(50);
        assertEquals(2, prefs.getInt("currentTutorialBasicVersion", 0));
        assertEquals("2", prefs.getString("currentConfigurationVersion", null));
        File config = new File(activity.getFilesDir(), "presets_configuration.json");
        File presetTutorials = new File(activity.getFilesDir(), "preset_tutorials.json");
        File basicTutorials = new File(activity.getFilesDir(), "basic_tutorials.json");
        assertTrue(config.exists() && presetTutorials.exists() && basicTutorials.exists());
        // Reading the stored config back through PresetLoader shows that it was written, with the
        // third preset named as the backend's config gives it.
        assertEquals("Night Drive", new PresetLoader().loadPresets(activity).get(2).getName());

        // Versions now match the server's: a second run fetches neither file again.
        assertTrue(presetTutorials.delete() && basicTutorials.delete());
        // The deleted files would reappear if the task downloaded them again; the returned "2" is
        // the configuration version.
        assertEquals("2", new UpdateTask(activity, "").execute().get());
        assertFalse(presetTutorials.exists() || basicTutorials.exists());
    }

    @Test
    public void noNetworkFetchesNothing() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the task treat the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        // Offline, the task returns null and writes neither the config file nor either version
        // pref.
        assertNull(new UpdateTask(app, "").execute().get());
        assertFalse(new File(app.getFilesDir(), "presets_configuration.json").exists());
        assertFalse(prefs.contains("currentTutorialBasicVersion") || prefs.contains("currentConfigurationVersion"));
    }

    @Test
    public void authTaskStoresHashAndBalance() throws Exception {
        assertEquals("100", new AuthTask(app, "someone@example.com").execute().get());
        String hash = prefs.getString("userhash", "");
        // The stored hash has 32 characters, and signing in again with the same email returns the
        // same hash.
        assertEquals(32, hash.length());
        assertEquals("100", prefs.getString("coin_amount", null));
        assertEquals(hash, signIn("someone@example.com"));
    }

    @Test
    public void balanceTaskStoresBalance() throws Exception {
        String hash = signIn("balance@example.com");
        // The balance is first overwritten with "7", so the "100" read afterwards must come from
        // BalanceTask's reply.
        prefs.edit().putString("coin_amount", "7").commit();
        assertEquals("100", new BalanceTask(app, hash).execute().get());
        assertEquals("100", prefs.getString("coin_amount", null));
    }

    @Test
    public void presetsTaskRecordsPurchasesAndRelocksUnboughtPaidPresets() throws Exception {
        String hash = signIn("buyer@example.com");
        // Both presets are marked "1" first; the task sets the unbought paid one to not_exist and
        // leaves the other at "1".
        prefs.edit().putString("Night Drive", "1").putString("Deep House", "1").commit();
        assertEquals("1", new PresetsTask(app, hash).execute().get());
        assertEquals("not_exist", prefs.getString("Night Drive", null));
        assertEquals("1", prefs.getString("Deep House", null));

        backend.recordPurchase(hash, "Night Drive");
        new PresetsTask(app, hash).execute().get();
        // Once the backend has recorded the purchase, the task stores the user's hash as that
        // preset's value.
        assertEquals(hash, prefs.getString("Night Drive", null));
    }

    @Test
    public void purchaseVerifyTaskUnpaidLeavesCoins() throws Exception {
        String hash = signIn("payer@example.com");
        // An unpaid token returns "0" and leaves the balance at the 100 that sign-in stored.
        assertEquals("0", new PurchaseVerifyTask(app, "unpaid-token", hash, "Night Drive").execute().get());
        assertEquals("100", prefs.getString("coin_amount", null));
    }

    @Test
    public void replyMissingAFieldLeavesPrefs() throws Exception {
        prefs.edit().putString("userhash", "h0").putString("coin_amount", "42").commit();
        // The stand-in answers an unknown hash without coin_amount.
        assertNull(new BalanceTask(app, "unknown").execute().get());
        // The reply without coin_amount makes BalanceTask return null and keeps the earlier
        // balance of 42.
        assertEquals("42", prefs.getString("coin_amount", null));
        try {
            // This reply has a hash but no coin_amount. parseAuth throws JSONException and the
            // stored hash is still h0, so it writes nothing until every field has been read.
            new AuthTask(app, "x").parseAuth("{\"success\":\"1\",\"hash\":\"h1\"}");
            fail();
        } catch (JSONException expected) {
            assertEquals("h0", prefs.getString("userhash", null));
        }
    }
}
