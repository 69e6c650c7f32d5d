/*
 * Reads preset definitions and copies one chosen preset into public parallel lists that callers
 * read pad by pad. Built-in presets come from the downloaded presets_configuration.json in
 * internal storage when it exists, otherwise from the copy bundled in assets. Custom presets come
 * from a configuration file under the external files directory. After a successful load, index i
 * of fileNames, colors, modes and cutGroups describes pad i, for i from 0 to 11.
 */
package com.lanmetra.drumpadsm.presets;

import android.content.Context;

import com.lanmetra.drumpadsm.custom_presets.CustomPresetsConfig;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class PresetLoader {

    public String presetId;
    public String presetName;

    public com.lanmetra.drumpadsm.custom_presets.CustomPreset customPreset;

    /**
     * The four lists are only ever appended to, so each successful load on the same instance adds
     * 12 more entries after the earlier ones.
     */
    public List<String> fileNames = new ArrayList<String>();
    public List<String> colors = new ArrayList<String>();
    public List<String> modes = new ArrayList<String>();
    public List<Integer> cutGroups = new ArrayList<Integer>();

    public ArrayList<Preset> loadPresets(Context context){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        PresetsConfig config = null;
        File file = null;

        try {
            file = new File(context.getFilesDir() + "/presets_configuration.json");

            // The downloaded file takes precedence, so a configuration written by UpdateTask
            // replaces the bundled defaults on the next load.
            if(file.exists()){
                String configPath = context.getFilesDir() + "/presets_configuration.json";
                FileReader reader = new FileReader(configPath);
                config = gson.fromJson(reader, PresetsConfig.class);
                reader.close();
            } else {
                InputStream is = context.getAssets().open("presets_configuration.json");
                // Reads the asset in one call into a buffer sized by available(), then decodes it
                // as UTF-8.
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, StandardCharsets.UTF_8);
                config = gson.fromJson(json, PresetsConfig.class);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return config.getPresets();
    }

    /**
     * id is a position in the custom preset list, not a preset id. Returns false when the file
     * cannot be read.
     */
    public boolean loadCustomPreset(int id, Context context){

        String dir = context.getExternalFilesDir(null).toString() + "/customPresets";
        String configPath = dir + "/custom_presets_configuration.json";
        boolean result = false;

        try {
            com.google.gson.Gson gson = new com.google.gson.Gson();
            FileReader reader = new FileReader(configPath);
            CustomPresetsConfig customConfig = gson.fromJson(reader, CustomPresetsConfig.class);
            reader.close();

            customPreset = customConfig.getPresets().get(id);
            presetId = customPreset.getId();
            presetName = customPreset.getName();

            for(int i = 0; i < 12; i++){
                fileNames.add(customPreset.getPads().get(i).getFileName());
                colors.add(customPreset.getPads().get(i).getColor());
                // Custom pads always use tap mode and cut group -1, the value Pad reports when no
                // cut group is set.
                modes.add("tap");
                cutGroups.add(-1);
            }
            result = true;
        } catch (IOException e){
            e.printStackTrace();
        }
        return result;
    }

    public boolean loadPreset(String id, Context context){
        com.google.gson.Gson gson = new com.google.gson.Gson();
        PresetsConfig config = null;
        File file = null;
        boolean result = false;

        try {
            file = new File(context.getFilesDir() + "/presets_configuration.json");

            if(file.exists()){
                    FileReader reader = new FileReader(context.getFilesDir() + "/presets_configuration.json");
                    config = gson.fromJson(reader, PresetsConfig.class);
                    reader.close();
            } else {
                InputStream is = context.getAssets().open("presets_configuration.json");
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                is.close();
                String json = new String(buffer, StandardCharsets.UTF_8);
                config = gson.fromJson(json, PresetsConfig.class);
            }

            // The string id is parsed as a list index and is not compared with Preset.getId(); for
            // example, "2" selects the third preset.
            Preset mainPreset = config.getPresets().get(Integer.parseInt(id));
            presetId = mainPreset.getId();
            presetName = mainPreset.getName();

            for(int i = 0; i < 12; i++){
                fileNames.add(mainPreset.getPads().get(i).getFileName());
                colors.add(mainPreset.getPads().get(i).getColor());
                modes.add(mainPreset.getPads().get(i).getMode());
                cutGroups.add(mainPreset.getPads().get(i).getCutGroup());
            }
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns an empty list when the custom configuration file does not exist or reading it fails.
     */
    public ArrayList<String> loadCustomPresetNames(Context context) {

        String dir = context.getExternalFilesDir(null).toString() + "/customPresets";
        String configPath = dir + "/custom_presets_configuration.json";
        File file = null;
        ArrayList<String> list = new ArrayList<String>();

        file = new File(configPath);
        if (file.exists()) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                FileReader reader = new FileReader(configPath);
                CustomPresetsConfig customConfig = gson.fromJson(reader, CustomPresetsConfig.class);
                reader.close();
                for (int i = 0; i < customConfig.getPresetsCount(); i++) {
                    list.add(customConfig.getPresets().get(i).getName());
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Returns null when the file is missing or reading it fails, so callers need a null check.
     */
    public CustomPresetsConfig loadCustomPresetsConfig (Context context) {
        String dir = context.getExternalFilesDir(null).toString() + "/customPresets";
        String configPath = dir + "/custom_presets_configuration.json";
		CustomPresetsConfig customConfig = null;
        File file = null;

        file = new File(configPath);
        if (file.exists()) {
            try {
                com.google.gson.Gson gson = new com.google.gson.Gson();
                FileReader reader = new FileReader(configPath);
                customConfig = gson.fromJson(reader, CustomPresetsConfig.class);
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return customConfig;
    }
}
