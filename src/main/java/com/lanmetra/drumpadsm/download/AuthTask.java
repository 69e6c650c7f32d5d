/*
 * Exchanges a credential for a user hash and coin balance on a background thread. doInBackground
 * calls authenticate, which sends a GET request with the credential appended to the path and reads
 * the whole body through readStream. It then hands the body to parseAuth, which fills the success,
 * userHash and coinAmount fields and commits "userhash" and "coin_amount" to the default
 * SharedPreferences. The task's result is the coin amount string, or null if no amount was parsed.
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

import org.json.JSONException;
import org.json.JSONObject;

public class AuthTask extends AsyncTask {

    Context context;
    HttpURLConnection connection;
    String credential;

    SharedPreferences prefs;

    String success;
    String userHash;
    String coinAmount;

    public AuthTask(Context context, String credential) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.credential = credential;
    }

    /**
     * readLine strips line terminators, so the lines are joined with no separator, which is
     * harmless for a JSON body. On an IOException it returns whatever was read before the error,
     * possibly an empty string.
     */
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

    protected String authenticate(String... params) {
        try {

            // The credential is appended to the path as given, with no URL encoding.
            URL url = new URL("https://api.app.example/authenticate/" + credential);

            // Only the scheme, host and fixed path are logged, so the credential appended to the
            // URL stays out of the log.
            Log.d("auth", url.getProtocol() + "://" + url.getHost() + "/authenticate/");

            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String responce = readStream(in);

            // Network, URL and JSON errors are caught and printed below, so they never reach the
            // caller; after such a failure coinAmount keeps its earlier value, which is null on a
            // fresh task.
            parseAuth(responce);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        return coinAmount;
    }

    /**
     * getString throws JSONException when a key is missing, and the keys are read in order. If
     * "coin_amount" is absent, for example, success and userHash are set but nothing is written to
     * preferences. commit writes synchronously, which is acceptable because this runs on the
     * background thread.
     */
    void parseAuth(String response) throws JSONException {

        JSONObject reader = new JSONObject(response);

        success = reader.getString("success");

        userHash = reader.getString("hash");

        coinAmount = reader.getString("coin_amount");

        prefs.edit().putString("userhash", userHash).commit();

        prefs.edit().putString("coin_amount", coinAmount).commit();

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return authenticate();
    }
}
