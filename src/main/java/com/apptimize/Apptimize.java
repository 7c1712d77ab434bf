/*
 * Holds the SDK's listener type, which is told the name of each test or variable that takes part.
 */
package com.apptimize;

public final class Apptimize {
    private Apptimize() {
    }

    public interface OnExperimentRunListener {
        // the test or variable stored under name took part
        void onExperimentRun(String name);
    }
}
