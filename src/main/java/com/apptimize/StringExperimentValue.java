/*
 * Always of type STRING and never flagged to use the default. A variable that has localizedText
 * accepts this value only when its localized text matches exactly.
 */
package com.apptimize;

// A string value that is meant for one localized text of its variable.
public class StringExperimentValue extends ExperimentValue {
    private final String localizedText;

    public StringExperimentValue(String value, String localizedText) {
        super(ValueType.STRING, value, false);
        this.localizedText = localizedText;
    }

    public String getLocalizedText() {
        return localizedText;
    }
}
