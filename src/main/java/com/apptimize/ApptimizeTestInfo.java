/*
 * An immutable record of one participating key; the package-private constructor keeps its creation
 * inside the package.
 */
package com.apptimize;

// What the store records of a test or variable that took part.
public class ApptimizeTestInfo {
    private final String name;

    ApptimizeTestInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
