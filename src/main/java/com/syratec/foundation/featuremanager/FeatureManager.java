package com.syratec.foundation.featuremanager;

import java.util.Map;

/**
 * Contract for boolean feature toggles; every caller must pass its own fallback value.
 */
public interface FeatureManager {

    /**
     * Method to check if a Launch Darkly feature is enabled.
     * @param featureName Name of the boolean Launch Darkly feature variable.
     * @param attributes Custom user attributes used to resolve the feature
     * @param defaultValue The default value for the toggle
     */
    boolean isEnabled(String featureName, Map<String, String> attributes, boolean defaultValue);
}
