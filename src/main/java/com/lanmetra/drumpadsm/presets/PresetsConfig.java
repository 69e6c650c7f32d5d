/*
 * Gson model of the preset configuration document: the preset list and a version held as a string,
 * which UpdateTask parses as an integer.
 */
package com.lanmetra.drumpadsm.presets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class PresetsConfig {

	@Expose
	@SerializedName("version")
	private String version;
	@Expose
	@SerializedName("presets")
	private ArrayList<Preset> presets = null;

	public String getVersion() {
		return version;
	}

	public ArrayList<Preset> getPresets() {
		return presets;
	}

}
