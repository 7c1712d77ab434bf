/*
 * Every test must supply baseline, the variant that runs when no other applies.
 */
package com.apptimize;

// The base of an app's tests: the variants are the subclass's public methods with no parameters.
public abstract class ApptimizeTest {
    public abstract void baseline();
}
