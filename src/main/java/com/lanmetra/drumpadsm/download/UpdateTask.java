/*
 * Checks a remote service for newer preset configuration and basic tutorial JSON, and downloads a
 * file into internal storage only when the remote version beats the one kept in default shared
 * preferences. The background entry point checks the configuration version first. On an increase
 * it downloads the configuration and then the preset tutorials. It then always runs the basic
 * tutorial check, which has its own version. Each download writes a temporary file, then replaces
 * the live file and records the version.
 */
package com.lanmetra.drumpadsm.download;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanmetra.drumpadsm.presets.PresetsConfig;
import com.lanmetra.drumpadsm.tutorials.TutorialList;
import com.lanmetra.drumpadsm.util.ConnectivityUtil;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class UpdateTask extends AsyncTask<String, String, String> {

	Context context;
	private SharedPreferences prefs;
	private HttpURLConnection connection;
	/**
	 * Set in doInBackground from the server response and written to preferences by
	 * downloadPresetConfig, so that method stores 0 if it runs before a version check.
	 */
	private int remoteConfigVersion;
	/**
	 * Read from the "currentConfigurationVersion" preference, which is stored as a string. It is
	 * also the fallback result when the configuration response cannot be parsed.
	 */
	private int localConfigVersion;
	private int localTutorialVersion;
	private String hash;

	public UpdateTask(Context context, String hash){
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
		this.hash = hash;
	}

	/**
	 * Joins all lines without their terminators, which keeps JSON intact. On a read error it
	 * returns whatever was read so far.
	 */
	private String readStream(InputStream in) {
		BufferedReader reader = null;
		StringBuffer response = new StringBuffer();
		try {
			reader = new BufferedReader(new InputStreamReader(in));
			String line = "";
			while ((line = reader.readLine()) != null) {
				response.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return response.toString();
	}

	/**
	 * Any parse failure returns the local version as a string, so the caller sees no increase and
	 * skips the download. This includes an empty body, for which Gson returns null. For example, a
	 * local version of 3 with garbled text gives "3".
	 */
	private String parseConfigVersion(String response){
		String latestVersion;

		Gson gson = new Gson();

		try {
			PresetsConfig config = gson.fromJson(response, PresetsConfig.class);
			latestVersion = config.getVersion();
		}
		catch(Exception e) {
			latestVersion = Integer.toString(localConfigVersion);
		}

		return latestVersion;
	}

	/**
	 * Falls back to the stored tutorial version on any failure, so a bad response never triggers a
	 * download.
	 */
	private int parseTutorialVersion(String response){

		int latestVersion;

		Gson gson = new Gson();

		try {
			TutorialList config = gson.fromJson(response, TutorialList.class);
			latestVersion = config.getVersion();
		}
		catch(Exception e) {
			latestVersion = prefs.getInt("currentTutorialBasicVersion", 0);
		};

		return latestVersion;
	}

	// Basic Tutorial
	private void checkTutorialUpdate(){
		// Check Tutorial
		localTutorialVersion = prefs.getInt("currentTutorialBasicVersion", 0);

		HttpURLConnection connection = null;
		try {
			String checkTutorialUrl = "http://api.service.example/basic_tutorials?app_id=YOUR_APP_ID&hash=" + hash;

			URL url = new URL(checkTutorialUrl);
			connection = (HttpURLConnection) url.openConnection();
			String answer = readStream(new BufferedInputStream(connection.getInputStream()));
			int latestTutorialVersion = parseTutorialVersion(answer);

			// The comparison is strictly greater: an equal version skips, and a lower server
			// version never replaces the stored file.
			if(latestTutorialVersion > localTutorialVersion){
				Log.d("dpg_debug", "please update basic tutorials file file");
				downloadBasicTutorials(latestTutorialVersion);
			} else {
				Log.d("dpg_debug", "Skip updating basic tutorials file file");
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	// Check for updates, then start downloading new configuration json/tutorial
	@Override
	protected String doInBackground(String... params) {
		// Offline, nothing is requested and null is returned. Online, the result is the remote
		// configuration version string, or null if the request threw.
		if(ConnectivityUtil.isNetworkAvailable(context)) {
			localConfigVersion =  Integer.parseInt(prefs.getString("currentConfigurationVersion", "0"));

			String result = null;
			try {
				URL url;
				String checkConfigurationUrl = "http://api.service.example/preset_config?app_id=YOUR_APP_ID&hash=" + hash;
				url = new URL(checkConfigurationUrl);
				connection = (HttpURLConnection) url.openConnection();
				// This response is the whole configuration, but only its version is used here.
				// downloadPresetConfig fetches the same URL again to store it.
				String answer = readStream(new BufferedInputStream(connection.getInputStream()));
				result = parseConfigVersion(answer);

				remoteConfigVersion = Integer.parseInt(result);

				// Preset tutorials have no version of their own, so they are refreshed only
				// together with a configuration increase.
				if(remoteConfigVersion > localConfigVersion){
					downloadPresetConfig();
					downloadPresetTutorials();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				connection.disconnect();
			}

			// Check Tutorial
			checkTutorialUpdate();

			return result;
		} else {
			return null;
		}
	}
	
	// Config file download
	public void downloadPresetConfig(){
		try {
			URL url = new URL("http://api.service.example/preset_config?app_id=YOUR_APP_ID&hash=" + hash);
			URLConnection connection = url.openConnection();
			connection.connect();
			// The transfer goes to a temporary file so the existing configuration stays intact if
			// it throws. The rename below runs only after the stream is fully written and closed.
			String temp = context.getFilesDir() + "/" + "tempConfig.json";

			int fileLength = connection.getContentLength();
			try (InputStream input = new BufferedInputStream(connection.getInputStream());
				 OutputStream output = new FileOutputStream(temp)) {
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					// Progress is the percentage of the reported content length, e.g. 512 of 2048
					// bytes gives 25.
					publishProgress(""+(int)((total*100)/fileLength));
					output.write(data, 0, count);
				}
				output.flush();
			}

			File file = new File(temp);
			File fileWithNewName = new File(context.getFilesDir() + "/" + "presets_configuration.json");

			if (fileWithNewName.exists()) {
				fileWithNewName.delete();
			}

			file.renameTo(fileWithNewName);
			// The version is recorded only after replacement, so an interrupted download keeps the
			// old version and is retried on the next run.
			prefs.edit().putString("currentConfigurationVersion", Integer.toString(remoteConfigVersion)).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the same temp-then-rename download, but records the version passed in by
	 * checkTutorialUpdate.
	 */
	public void downloadBasicTutorials(int tutorialVersion){

		try {
			URL url = new URL("http://api.service.example/basic_tutorials?app_id=YOUR_APP_ID&hash=" + hash);
			URLConnection connection = url.openConnection();
			connection.connect();
			String temp = context.getFilesDir() + "/" + "tempTutorialBasic.json";

			int fileLength = connection.getContentLength();
			try (InputStream input = new BufferedInputStream(connection.getInputStream());
				 OutputStream output = new FileOutputStream(temp)) {
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/fileLength));
					output.write(data, 0, count);
				}
				output.flush();
			}

			File file = new File(temp);
			File fileWithNewName = new File(context.getFilesDir() + "/" + "basic_tutorials.json");

			if (fileWithNewName.exists()) {
				fileWithNewName.delete();
			}

			file.renameTo(fileWithNewName);
			prefs.edit().putInt("currentTutorialBasicVersion", tutorialVersion).apply();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Preset tutorials download
	public void downloadPresetTutorials(){
		
		try {
			URL url = new URL("http://api.service.example/preset_tutorials?app_id=YOUR_APP_ID&hash=" + hash);
			URLConnection connection = url.openConnection();
			connection.connect();
			String temp = context.getFilesDir() + "/" + "tempTutorialPresets.json";
			
			int fileLength = connection.getContentLength();
			try (InputStream input = new BufferedInputStream(connection.getInputStream());
				 OutputStream output = new FileOutputStream(temp)) {
				byte data[] = new byte[1024];
				long total = 0;
				int count;
				while ((count = input.read(data)) != -1) {
					total += count;
					publishProgress(""+(int)((total*100)/fileLength));
					output.write(data, 0, count);
				}
				output.flush();
			}

			File file = new File(temp);
			File fileWithNewName = new File(context.getFilesDir() + "/" + "preset_tutorials.json");
			
			if (fileWithNewName.exists()) {
				fileWithNewName.delete();
			}
			
			// No version is stored for this file; it follows the configuration version.
			file.renameTo(fileWithNewName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
