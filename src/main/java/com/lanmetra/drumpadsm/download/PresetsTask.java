/*
 * Reconciles the presets unlocked on the device with the server's record for one user.
 * fetchPresets sends a GET request for the user's presets and passes the body to parsePresets. In
 * preferences each preset name is a key whose value is the user hash when the preset is unlocked,
 * and the string "not_exist" is used as the locked or absent marker. Purchased presets are written
 * first. Every not-free preset that is unlocked locally but missing from the purchased list is
 * then reset to "not_exist". The task's result is the server's success string.
 */
package com.lanmetra.drumpadsm.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PresetsTask extends AsyncTask {

    Context context;
    HttpURLConnection connection;
    String userHash;

    SharedPreferences prefs;

    String success;
    String[] purchasedPresets;
    String[] notFreePresets;

    public PresetsTask(Context context, String userHash) {
        this.context = context;
        this.userHash = userHash;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private String readStream(InputStream is) {

        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;

        try {

            reader = new BufferedReader(new InputStreamReader(is));

            String line;
            while ((line = reader.readLine()) != null) {
                buffer.append(line);
            }
            return buffer.toString();

        } catch (IOException io) {
            io.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
        }

        return buffer.toString();
    }

    protected String fetchPresets(String... params) {
        try {

            URL url = new URL("https://api.app.example/user_presets/" + userHash + "?app_id=YOUR_APP_ID");
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String responce = readStream(in);

            parsePresets(responce);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        // Returns null if the request or parsing failed before success was assigned, so callers
        // can tell a failure apart from a server reply that is not "1".
        return success;
    }

    void parsePresets(String response) throws JSONException {

        JSONObject reader = new JSONObject(response);

        success = reader.getString("success");

        // Only a success value of "1" changes preferences; any other value leaves every stored
        // unlock as it was.
        if (success.equals("1")) {

            JSONArray array = reader.getJSONArray("presets");

            purchasedPresets = new String[array.length()];

            for (int i = 0; i < array.length(); i++) {
                purchasedPresets[i] = array.getString(i);

                // Marks each purchased preset as unlocked by storing the user hash under its name.
                // This runs before the not-free check, so purchased presets are never reset by the
                // loop below.
                prefs.edit().putString(purchasedPresets[i], userHash).commit();

                Log.d("purchased", "Purchased is " + purchasedPresets[i]);
            }

            // If "not_free" is missing this throws, but the purchased presets written above stay
            // committed, while the locking pass below is skipped.
            JSONArray notFreeArray = reader.getJSONArray("not_free");

            notFreePresets = new String[notFreeArray.length()];

            for (int i = 0; i < notFreeArray.length(); i++) {
                notFreePresets[i] = notFreeArray.getString(i);
                Log.d("purchased", "Not free is " + notFreePresets[i]);
            }

            // Locally unlocked paid presets that the server does not list as purchased are locked again
            for (int i = 0; i < notFreePresets.length; i++) {

                // A missing key and an explicit "not_exist" both yield "not_exist" and are
                // skipped, so only presets that hold some other value are examined.
                if (!prefs.getString(notFreePresets[i], "not_exist").equals("not_exist")) {

                    // Example: not_free [a, b], presets [a], and b stored locally as unlocked. a
                    // was just written and is found in the list, so it is kept; b is not found, so
                    // it is reset to "not_exist". Each contains call scans the whole purchased
                    // list.
                    if (Arrays.asList(purchasedPresets).contains(notFreePresets[i])) {
                        Log.d("purchased", "preset Is Purchased " + notFreePresets[i]);
                    } else {
                        Log.d("purchased", "preset Is NOT Purchased " + notFreePresets[i]);
                        prefs.edit().putString(notFreePresets[i], "not_exist").commit();
                    }
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchPresets();
    }
}
