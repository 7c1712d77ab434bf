/*
 * Holds one empty static method and allows no instances.
 */
package com.apptimize;

// A method that exists only to be hooked while the hooks are verified.
final class HookTarget {
    private HookTarget() {
    }

    static void a(String value) {
    }
}
