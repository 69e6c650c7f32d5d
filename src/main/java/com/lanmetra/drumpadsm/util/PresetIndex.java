package com.lanmetra.drumpadsm.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores preset metadata and associated samples.
 */
public class PresetIndex {

    // Map: id -> sound definition
    Map<String, PresetSound> sounds = new HashMap<>();

    // Map: name -> sample
    Map<String, PresetSample> samples = new HashMap<>();

    /**
     * Instances are created only from within this package.
     */
    PresetIndex() { }

    /**
     * @param id sample name
     * @return {@code null} if there are no samples with the given {@code id}.
     */
    public PresetSample getSample(String id) {
        return samples.get(id);
    }

    void addSample(PresetSample s) {
        // A later sample with the same name replaces the earlier one.
        samples.put(s.getName(), s);
    }

    void addSound(PresetSound sound) {
        // A sound with an id already present replaces the earlier one.
        sounds.put(sound.getId(), sound);
    }

    /**
     * Matching is exact and case-sensitive. Result order follows HashMap iteration, not insertion
     * order.
     */
    List<String> listSampleNamesByGroup(final String group) {
        final List<String> sampleNames = new ArrayList<>();

        for (PresetSample ps : samples.values()) {
            if (ps.getGroup().equals(group)) {
                sampleNames.add(ps.getName());
            }
        }

        return sampleNames;
    }

}
