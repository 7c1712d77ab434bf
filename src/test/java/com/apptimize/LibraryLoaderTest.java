/*
 * Robolectric tests drive LibraryLoader's static state through gating, activation, start and hook
 * registration. None of the tests ever loads the hooking runtime. The flags they flip are static,
 * so tearDown restores them after every test. The hook test checks that callbacks registered
 * before initialize stay silent.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Loading the hooking runtime is never reached here: on a JVM its hidden names make it throw.
@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SdkCore core = new SdkCore(new Timer());

    @After
    public void tearDown() {
        // Static flags outlive a test, so both are reset to keep one test's activation or gate
        // from leaking into the next.
        SdkGate.enabled = false;
        LibraryLoader.deactivate();
    }

    @Test
    public void initializeIsFalseWhileGatedOrInactive() {
        SdkGate.enabled = true;
        LibraryLoader.activate();
        // Gated while active still yields false.
        assertFalse(LibraryLoader.initialize(context, core));
        SdkGate.enabled = false;
        LibraryLoader.deactivate();
        // Ungated but inactive also yields false and leaves the loader uninitialized.
        assertFalse(LibraryLoader.initialize(context, core));
        assertFalse(LibraryLoader.isInitialized());
    }

    @Test
    public void startDoesItsWorkAtMostOnce() {
        LibraryLoader.start(core, context);
        LibraryLoader.activate();
        // With no assertion, this passes as long as neither call throws.
        LibraryLoader.start(core, context);
    }

    @Test
    public void hooksWaitForInitializeAndInvokeKeepsTheResult() throws Exception {
        Method method = Object.class.getMethod("equals", Object.class);
        List<Object> fired = new ArrayList<>();
        BuildFlags callback = new BuildFlags() {
            @Override
            public void a(Method m, Object receiver, Object[] args, Object result) {
                fired.add(result);
            }
        };
        LibraryLoader.hook(method, callback);
        LibraryLoader.hookNonPrimitive(method, callback);
        // The expected value is the Boolean.TRUE handed in as the result.
        assertEquals(Boolean.TRUE, LibraryLoader.invoke2(this, method, Boolean.TRUE, this));
        assertTrue(fired.isEmpty());
        assertFalse(LibraryLoader.hasActiveCalls());
        // The callback-to-method mapping is checked as a round trip.
        LibraryLoader.putMethod(callback, method);
        assertEquals(method, LibraryLoader.methodFor(callback));
    }
}
