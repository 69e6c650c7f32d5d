/*
 * Refreshes the stored coin balance for a known user hash on a background thread. doInBackground
 * calls fetchBalance, which sends a GET request to the balance endpoint with the hash in the path
 * and reads the body through readStream. parseBalance then stores the "coin_amount" value in the
 * field and in the default SharedPreferences. The coin amount string is the task's result.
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

public class BalanceTask extends AsyncTask {

    Context context;
    HttpURLConnection connection;
    String userHash;

    SharedPreferences prefs;

    String success;
    String coinAmount;

    public BalanceTask(Context context, String userHash) {
        this.context = context;
        this.userHash = userHash;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Joins lines without separators because readLine drops terminators. After an IOException it
     * returns the partial text read so far.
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

    protected String fetchBalance(String... params) {
        try {

            Log.d("sign", "requesting balance");

            // The user hash goes into the path as given, with no URL encoding.
            URL url = new URL("https://api.app.example/get_balance/" + userHash);
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String responce = readStream(in);

            // Any IOException or JSONException is caught and printed, so on failure the method
            // returns the previous coinAmount, which is null for a new task, and the stored
            // preference is left unchanged.
            parseBalance(responce);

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
     * The "success" value is read first and not checked, so a reply whose success is not "1" still
     * overwrites the stored balance whenever it carries "coin_amount". A missing key throws before
     * anything is written.
     */
    void parseBalance(String response) throws JSONException {

        JSONObject reader = new JSONObject(response);

        success = reader.getString("success");

        coinAmount = reader.getString("coin_amount");

        prefs.edit().putString("coin_amount", coinAmount).commit();
        Log.d("balance", coinAmount);

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchBalance();
    }
}
