package com.lanmetra.drumpadsm.tutorials;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Model of a single tutorial Entry
 * <br />
 * "bpm" - tutorial's bpm or tempo
 * "sequence" - an array which contains array of integers - sequence to play. Each array is a beat
 * "disabled" - an array which disables touching pad under given index
 */

public class TutorialEntry {

    /**
     * Unboxed into an int by TutorialActivity, so the JSON must contain "bpm".
     */
    @SerializedName("bpm")
    @Expose
    private Integer bpm;

    /**
     * Inner lists hold pad indices 0 to 11. An empty inner list is a rest that the touch mode
     * skips.
     */
    @SerializedName("sequence")
    @Expose
    private ArrayList<ArrayList<Integer>> sequence = null;

    @SerializedName("disabled")
    @Expose
    private ArrayList<Integer> disabled = null;

    public ArrayList<ArrayList<Integer>> getSequence() {
        return sequence;
    }

    public Integer getBpm() {
        return bpm;
    }

    public ArrayList<Integer> getDisabled() {
        return disabled;
    }

}
