/*
 * Per-session usage counter: under the object's lock, each feature name maps to the number of
 * times incrementFeatureCount was called with it.
 */
package com.dalvinia.util.usage;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the uses of each feature in this session.
 */
public class SessionLog {
    public static final String FEATURE_CLOUDENG = "cloud-engines";

    public synchronized void incrementFeatureCount(String feature_) {
        Integer count = _feature_counts.get(feature_);
        // The first call stores 1 and each later call adds 1, so three calls leave 3.
        _feature_counts.put(feature_, count == null ? 1 : count + 1);
    }

    private final Map<String, Integer> _feature_counts = new HashMap<String, Integer>();
}
