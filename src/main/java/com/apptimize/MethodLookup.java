/*
 * Walks from the class up through each superclass, asking each for a declared method with the
 * exact parameter types, so non-public methods are found too. Interfaces are never searched, and
 * the thrown error names the starting class.
 */
package com.apptimize;

import java.lang.reflect.Method;

final class MethodLookup {
    private MethodLookup() {
    }

    // The method declared on the class or on its nearest superclass that declares it.
    static Method find(Class<?> clazz, String name, Class<?>... types) throws NoSuchMethodException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(clazz.getName() + "." + name);
    }
}
