/*
 * Asks the server to verify a store purchase token for a user and item, then records the returned
 * coin balance. verifyPurchase builds a GET request with the token, user hash and item name as
 * encoded query parameters and reads the body through readStream. parseVerification then stores
 * "success" and "coin_amount", committing the amount to the default SharedPreferences. The task's
 * result is the success string.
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
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVerifyTask extends AsyncTask {

    Context context;
    HttpURLConnection connection;
    String userHash;
    String itemName;
    String purchaseToken;

    SharedPreferences prefs;

    String success;
    String coinAmount;

    /**
     * The argument order is token, then user hash, then item name, which differs from the order of
     * the query parameters.
     */
    public PurchaseVerifyTask(Context context, String token, String userHash, String item) {
        this.context = context;
        this.purchaseToken = token;
        this.userHash = userHash;
        this.itemName = item;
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

    protected String verifyPurchase(String... params) {
        try {

            // String.valueOf turns a null field into the text "null" rather than throwing. Each
            // value is then URL-encoded as UTF-8, so reserved characters such as '&' or '=' in a
            // token cannot split the query.
            URL url = new URL("https://api.app.example/verify_purchase?app_id=YOUR_APP_ID&purchase_token="
                    + URLEncoder.encode(String.valueOf(purchaseToken), "UTF-8")
                    + "&user_hash=" + URLEncoder.encode(String.valueOf(userHash), "UTF-8")
                    + "&item_name=" + URLEncoder.encode(String.valueOf(itemName), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();

            InputStream in = new BufferedInputStream(connection.getInputStream());
            String responce = readStream(in);

            parseVerification(responce);

            Log.d("response", "response status is " + success);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            connection.disconnect();
        }
        // Returns null if the request failed or the body was not valid JSON. If the body had
        // "success" but no "coin_amount", it returns that success value even though no balance was
        // stored.
        return success;
    }

    /**
     * The balance is written whatever the success value is, as long as "coin_amount" is present.
     */
    void parseVerification(String response) throws JSONException {

        JSONObject reader = new JSONObject(response);

        success = reader.getString("success");

        coinAmount = reader.getString("coin_amount");

        prefs.edit().putString("coin_amount", coinAmount).commit();
        Log.d("balance", coinAmount);

    }

    @Override
    protected Object doInBackground(Object[] params) {
        return verifyPurchase();
    }
}
