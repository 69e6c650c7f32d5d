/*
 * Gson model of one custom preset entry: an id, a display name and its pads, each mapped from the
 * JSON key named in SerializedName.
 */
package com.lanmetra.drumpadsm.custom_presets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.drumpadsm.presets.Pad;

import java.util.List;

/**
 * A custom preset: its samples lie in customPresets/<id>/<id>_1..12.wav.
 */
public class CustomPreset {

	@Expose
	@SerializedName("id")
	private String id;
	@Expose
	@SerializedName("name")
	private String name;
	@Expose
	@SerializedName("pads")
	private List<Pad> pads = null;

	public String getId() { return id; }
	public String getName() { return name; }
	public List<Pad> getPads() {
		return pads;
	}
}
