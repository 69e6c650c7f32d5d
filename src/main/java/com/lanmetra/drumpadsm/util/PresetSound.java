/*
 * Immutable holder of a sound's id, set once in the constructor.
 */
package com.lanmetra.drumpadsm.util;

/**
 * A sound definition of a preset, keyed by its id.
 */
public class PresetSound {

    private final String id;

    public PresetSound(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
