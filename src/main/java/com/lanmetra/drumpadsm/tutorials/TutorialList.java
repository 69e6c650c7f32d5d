package com.lanmetra.drumpadsm.tutorials;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * This model corresponds to JSON file which contains a list of tutorial sequences
 * <br /><br />
 * "version" - version number of the list
 * "tutorials" - array of single TutorialEntry
 */
public class TutorialList {

    /**
     * Parsed but only exposed through the getter.
     */
    @SerializedName("version")
    @Expose
    private Integer version;

    /**
     * Stays null if the JSON has no "tutorials" key. TutorialLoader returns it unchanged.
     */
    @SerializedName("tutorials")
    @Expose
    private ArrayList<TutorialEntry> tutorials = null;

    public ArrayList<TutorialEntry> getTutorials() {
        return tutorials;
    }

    public Integer getVersion() {
        return version;
    }

}
