/*
 * Sets LibraryLoader.calendarHookFired on every reported call of the hooked calendar method,
 * ignoring all the call's details.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Marks that the hook on GregorianCalendar fired.
class DateCallback extends BuildFlags {
    @Override
    public void a(Method method, Object receiver, Object[] args, Object result) {
        LibraryLoader.calendarHookFired = true;
    }
}
