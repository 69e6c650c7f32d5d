/*
 * Immutable pair of a sample's name and the name of its group, both set once in the constructor
 * and only read afterwards.
 */
package com.lanmetra.drumpadsm.util;

/**
 * A named sample of a preset and the group it belongs to.
 */
public class PresetSample {

    private final String name;
    private final String group;

    public PresetSample(String name, String group) {
        this.name = name;
        this.group = group;
    }

    public String getName() {
        return name;
    }

    public String getGroup() {
        return group;
    }
}
