/*
 * Gson root object of the custom presets configuration, holding the list of custom presets.
 */
package com.lanmetra.drumpadsm.custom_presets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model of customPresets/custom_presets_configuration.json: the user's own presets.
 */
public class CustomPresetsConfig {

	@Expose
	@SerializedName("presets")
	private ArrayList<CustomPreset> presets = null;

	public ArrayList<CustomPreset> getPresets() {
		return presets;
	}

	public int getPresetsCount() {
		// A missing presets key leaves the list null, and that counts as zero presets.
		return presets == null ? 0 : presets.size();
	}
}
