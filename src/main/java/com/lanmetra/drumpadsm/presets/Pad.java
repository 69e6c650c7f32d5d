/*
 * Gson model of one pad in a preset, holding its sample file name, color, play mode and cut group;
 * an absent cut_group is reported as -1.
 */
package com.lanmetra.drumpadsm.presets;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Pad {

	@Expose
	@SerializedName("filename")
	private String fileName;
	@Expose
	@SerializedName("color")
	private String color;
	@Expose
	@SerializedName("mode")
	private String mode;
	@Expose
	@SerializedName("cut_group")
	private Integer cutGroup;

	public String getFileName() { return fileName; }
	public String getColor() {
		return color;
	}
	public String getMode() {
		return mode;
	}
	public int getCutGroup() {
		if (cutGroup == null) return -1;
		else return cutGroup;
	}
}
