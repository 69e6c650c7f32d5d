/*
 * Gson model of one preset: identifiers, display name, logo name, tag, pad list and an optional
 * tutorial link.
 */
package com.lanmetra.drumpadsm.presets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Preset {

	@Expose
	@SerializedName("id")
	private String id;
	@Expose
	@SerializedName("name")
	private String name;
	/**
	 * Null when the JSON has no pads key. PresetLoader reads the first 12 entries.
	 */
	@Expose
	@SerializedName("pads")
	private List<Pad> pads = null;
	/**
	 * This flag and isDownloadable are kept as the raw JSON strings, not booleans.
	 */
	@Expose
	@SerializedName("isFree")
	private String isFree;
	@Expose
	@SerializedName("tag")
	private String tag;
	@Expose
	@SerializedName("isDownloadable")
	private String isDownloadable;
	@Expose
	@SerializedName("presetLogoName")
	private String presetLogoName;
	@Expose
	@SerializedName("tutorial_url")
	private String tutorialUrl = null;

	public String getId() { return id; }
	public String getName() { return name; }
	public String getIsFree() {
		return isFree;
	}
	public String getTag() {
		return tag;
	}
	public String getIsDownloadable() {
		return isDownloadable;
	}
	public String getPresetLogoName() {
		return presetLogoName;
	}
	public List<Pad> getPads() {
		return pads;
	}
	public String getTutorialUrl() { return tutorialUrl; }
}
