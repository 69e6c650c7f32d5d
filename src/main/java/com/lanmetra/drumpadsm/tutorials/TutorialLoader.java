package com.lanmetra.drumpadsm.tutorials;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Class used to load tutorials list. The loader first tries to load JSON from
 * 'files' path. If the JSON couldn't be found, it is loaded from assets directory
 * <br />
 * The JSON is converted into list of {@link TutorialEntry} wrapped into class
 * {@link TutorialList}
 */

public class TutorialLoader {

    /**
     * Loads a tutorial list JSON to convert it into some model and retrieve
     * tutorial entries
     */
    public ArrayList<TutorialEntry> loadTutorials(Context context, boolean basicTutorial) {

        Gson gson = new Gson();
        TutorialList tutorialList = null;

        // Basic and preset tutorials come from separate files, basic_tutorials.json and
        // preset_tutorials.json. Each uses the same lookup order.
        if (basicTutorial) {
            try {
                // A copy in the app's files dir takes precedence over the bundled asset.
                File tutorialFile = new File(context.getFilesDir() + "/basic_tutorials.json");
                if (tutorialFile.exists()) {
                    Log.d("dpg_debug", "Tutorial list from file");
                    FileReader reader = new FileReader(context.getFilesDir() + "/basic_tutorials.json");
                    tutorialList = gson.fromJson(reader, TutorialList.class);
                    reader.close();
                } else {
                    Log.d("dpg_debug", "Tutorial list from assets");
                    // The asset copy is read whole into memory and decoded as UTF-8.
                    InputStream is = context.getAssets().open("basic_tutorials.json");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    tutorialList = gson.fromJson(json, TutorialList.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                File tutorialFile = new File(context.getFilesDir() + "/preset_tutorials.json");
                if (tutorialFile.exists()) {
                    FileReader reader = new FileReader(context.getFilesDir() + "/preset_tutorials.json");
                    tutorialList = gson.fromJson(reader, TutorialList.class);
                    reader.close();
                } else {
                    InputStream is = context.getAssets().open("preset_tutorials.json");
                    byte[] buffer = new byte[is.available()];
                    is.read(buffer);
                    is.close();
                    String json = new String(buffer, StandardCharsets.UTF_8);
                    tutorialList = gson.fromJson(json, TutorialList.class);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // tutorialList is non-null only if one of the reads above succeeded and parsed; null tells
        // the caller that the tutorials could not be read.
        return tutorialList == null ? null : tutorialList.getTutorials();
    }
}
