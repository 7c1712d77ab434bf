/*
 * Wraps an experiment store, a session and an SDK core to run test variants by reflection, resolve
 * typed variables, pass through value and event calls, and parse configuration Properties. runTest
 * asks the store which variant method is assigned to a test name and hands it to invokeTest.
 * invokeTest finds a public no-argument method on the test object, records participation and calls
 * it. It falls back to baseline() when the method is missing, declares checked exceptions or
 * cannot be accessed. Runtime failures are returned rather than thrown, and the static Properties
 * parsers expect validateProperties to have trimmed and checked the values first.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class ApptimizeManager {
    /**
     * Assigned in the first static block below, from the class's simple name, and used as the tag
     * for every log call.
     */
    private static final String TAG;

    private final SdkCore core;
    private final ExperimentStore store;
    private final SessionState session;

    private final Context context;
    private final String appKey;
    private final ApptimizeOptions options;
    private final Storage primaryStore;
    private final Storage secondaryStore;

    /**
     * Allowed property names; validateProperties throws on any key outside this set. It is built
     * in declaration order before TAG and messages are assigned, so it may only call the static
     * decoding methods.
     */
    static final Set<String> KNOWN_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            unscramble(splitChars("")),
            unscramble(splitChars("")),
            unscramble(splitChars("")),
            unscramble(splitChars("")),
            unscramble(splitChars("")),
            unscramble(splitChars("")),
            unscramble(splitChars(""))
            )));

    /**
     * Maps each accepted environment value to the value getEnvironment returns. The double-brace
     * form creates an anonymous HashMap subclass, and the read-only wrapper makes any later put
     * throw UnsupportedOperationException.
     */
    static final Map<String, String> ENVIRONMENTS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
    }});

    /**
     * Maps each accepted region value to the value getRegionName returns; it is built and wrapped
     * the same way as ENVIRONMENTS.
     */
    static final Map<String, String> REGIONS = Collections.unmodifiableMap(new HashMap<String, String>() {{
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
        put(unscramble(splitChars("")), unscramble(splitChars("")));
    }});

    /**
     * Keeps the references exactly as given, with no null checks; a null store fails at the first
     * call that delegates to it.
     */
    public ApptimizeManager(ExperimentStore store,
                            SessionState session,
                            SdkCore core,
                            Context context,
                            String appKey,
                            Storage primaryStore,
                            Storage secondaryStore,
                            ApptimizeOptions options) {
        this.store = store;
        this.session = session;
        this.core = core;
        this.context = context;
        this.appKey = appKey;
        this.primaryStore = primaryStore;
        this.secondaryStore = secondaryStore;
        this.options = options;
    }

    public static RuntimeException invokeTest(final ApptimizeTest testClass,
                                              final TestMethodRef testMethod,
                                              final String testName,
                                              final ExperimentStore store) {
        // Default name used when no variant reference is given; in that case neither the info log
        // nor the participation record happens.
        String methodName = messages[33];
        try {
            if (testMethod != null) {
                methodName = testMethod.getMethodName();
            }
            Method method = null;
            try {
                // getMethod finds only public methods, inherited ones included, that take no
                // arguments, so a private or parameterized variant counts as missing.
                method = testClass.getClass().getMethod(methodName);
            } catch (NoSuchMethodException e) {
                String alternateMethodName = null;
                String missingMethodName = methodName;
                // One retry with a rewritten name; only in the second branch does the warning
                // report the rewritten name instead of the original.
                if (methodName.contains(messages[20]))
                    alternateMethodName = methodName.replace(messages[26], messages[32]);
                else if (methodName.contains(messages[42]))
                    missingMethodName = alternateMethodName = methodName.replace(messages[15], messages[24]);
                if (alternateMethodName != null)
                    try {
                        method = testClass.getClass().getMethod(alternateMethodName);
                        methodName = alternateMethodName;
                    } catch (NoSuchMethodException e1) {
                        // handled below by falling back to the baseline
                    }
                // Both lookups failed, so baseline runs and null is returned; if baseline itself
                // throws, the outer catch returns that exception.
                if (method == null) {
                    Logger.warn(TAG, messages[38] + missingMethodName + messages[27] + testName + messages[29]);
                    methodName = messages[41];
                    testClass.baseline();
                    return null;
                }
            }
            if (testMethod != null) {
                Logger.info(TAG, messages[30] + testName + messages[18] + methodName + messages[39]);
            }

            // Any declared type that is not a RuntimeException subclass, including Error or
            // Throwable, sends control to baseline before invocation, so participation is never
            // recorded for such a method.
            Class[] exceptions = method.getExceptionTypes();
            for (Class exception : exceptions) {
                if (!RuntimeException.class.isAssignableFrom(exception)) {
                    Logger.warn(TAG, messages[21] + methodName + messages[43] + testName + messages[35]);
                    methodName = messages[28];
                    testClass.baseline();
                    return null;
                }
            }

            // Participation is recorded before the call, so it still counts when the variant
            // method then throws.
            if (testMethod != null && store != null)
                store.recordParticipation(StringUtil.format(messages[25], null, testName));
            try {
                method.invoke(testClass);
                return null;
            } catch (IllegalAccessException e) {
                Logger.error(TAG, messages[23] + methodName + messages[37] + testName + messages[19], e);
                methodName = messages[44];
                testClass.baseline();
                return null;
            } catch (InvocationTargetException e) {
                // A runtime cause is unwrapped and returned, not thrown; any other cause, such as
                // an Error, is logged and swallowed with null and no baseline.
                if (e.getCause() instanceof RuntimeException) {
                    RuntimeException tex = (RuntimeException) e.getCause();
                    Logger.error(TAG, messages[17] + methodName + messages[45] + testName + messages[40], e);
                    return tex;
                } else {
                    Logger.error(TAG, messages[36] + methodName + messages[16] + testName + messages[22], e);
                    return null;
                }
            }
        } catch (RuntimeException e) {
            // Catches runtime failures from anywhere above, including baseline, getMethod's
            // SecurityException and recordParticipation, and hands them to the caller.
            Logger.error(TAG, messages[46] + methodName + messages[34] + testName + messages[31], e);
            return e;
        }
    }

    public RuntimeException runTest(final String testName, final ApptimizeTest testClass) {
        TestMethodRef testMethod;
        try {
            // The store key is formatted from the test name; the entry under it decides which
            // variant method runs.
            String key = StringUtil.format(messages[61], null, testName);
            ExperimentValue val = store.getValue(key);
            if (val == null) {
                Logger.debug(TAG, messages[63] + testName + messages[59]);
                // No assignment: invokeTest then falls back to its default method name.
                testMethod = null;
            } else if (val instanceof TestMethodRef) {
                testMethod = (TestMethodRef) val;
            } else {
                // An entry of another value type is treated the same as no assignment.
                Logger.info(TAG, messages[58] + testName + messages[62]);
                testMethod = null;
            }
        } catch (Exception e) {
            // A failed lookup skips reflection entirely and goes straight to baseline; a runtime
            // exception from baseline is returned.
            Logger.warn(TAG, messages[60], e);
            try {
                testClass.baseline();
            } catch (RuntimeException e2) {
                return e2;
            }
            return null;
        }
        return invokeTest(testClass, testMethod, testName, store);
    }

    @SuppressWarnings("unused")
    public ExperimentStore getStore() {
        return store;
    }

    public SessionState getSession() {
        return session;
    }

    public Timer getSettings() {
        // Returns the core's timer; it reads nothing from the store.
        return core.timer();
    }

    public void clearOverride(String className) {
        // Removes whatever store entry is keyed by the given name.
        store.removeValue(className);
    }

    public void setDouble(String key, double val) {
        store.setDouble(key, val);
    }

    @SuppressWarnings("unused")
    public void putDouble(String key, double val) {
        store.putDouble(key, val);
    }

    @SuppressWarnings("unused")
    public void putMapped(String key, ValueType type, Map<String, Object> value) {
        // Shallow copy, so later changes to the caller's map do not reach the store through this
        // reference; a null value throws NullPointerException here.
        HashMap<String, Object> map = new HashMap<>(value);
        store.putMapped(key, type, map);
    }

    public <T> T getVariableValue(ApptimizeVar<T> apvar) {
        // Unchecked cast; a wrong generic type only surfaces where the caller uses the result.
        T defaultValue = (T) VariableAccess.defaultValue(apvar);
        String varName = VariableAccess.name(apvar);
        ExperimentValue exval = store.getValue(varName);
        // A missing entry returns the default without reporting anything or recording
        // participation.
        if (exval == null) {
            Logger.debug(TAG, messages[4] + StringUtil.quote(varName) + messages[0]);
            return defaultValue;
        }

        // A type mismatch is reported as EventType.v and yields the default.
        if (!exval.getType().equals(VariableAccess.type(apvar))) {
            Logger.warn(TAG, messages[10] + StringUtil.quote(varName) + messages[8] + exval.getType() + messages[6]);
            core.reporter().report(EventType.v);
            return defaultValue;
        }

        String localized = VariableAccess.localizedText(apvar);
        // With localized text set, the stored value must be a string value with equal text; for
        // example, expected "A" against stored "B" returns the default.
        if (localized != null) {
            if (!(exval instanceof StringExperimentValue)) {
                Logger.warn(TAG, messages[5] + StringUtil.quote(varName) + messages[3]);
                core.reporter().report(EventType.v);
                return defaultValue;
            }

            String value = ((StringExperimentValue) exval).getLocalizedText();
            if (!localized.equals(value)) {
                Logger.warn(TAG, messages[1] + StringUtil.quote(varName) + messages[11] + value + messages[9]);
                core.reporter().report(EventType.v);
                return defaultValue;
            }
        }

        // Recorded only after every check passes, even when useDefault then returns the default.
        store.recordParticipation(varName);
        T variableValue = exval.useDefault() ? defaultValue : (T) exval.getValue();
        Logger.info(TAG, messages[2] + StringUtil.quote(varName) + messages[7] + variableValue);
        return variableValue;
    }

    @SuppressWarnings("unused")
    public void putObject(String name, Object obj) {
        store.putObject(name, obj);
    }

    @SuppressWarnings("unused")
    public void setEventProperty(EventKind kind, String name, Object value) {
        store.setEventProperty(kind, name, value);
    }

    @SuppressWarnings("unused")
    public void setEventProperties(EventKind kind, Map<String, Object> properties) {
        store.setEventProperties(kind, properties);
    }

    public void trackEvent(EventKind kind) {
        store.trackEvent(kind);
    }

    @SuppressWarnings("unused")
    public Map<String, Object> getEventProperties(EventKind kind) {
        return store.getEventProperties(kind);
    }

    public Map<String, ApptimizeTestInfo> getTestInfos() {
        return store.getTestInfos();
    }

    public Map<Long, Map<String, Object>> getHistory() {
        return store.getHistory();
    }

    public String getIdentifier() {
        return store.getIdentifier();
    }

    public void setExperimentListener(Apptimize.OnExperimentRunListener listener) {
        store.setListener(listener);
    }

    public static void validateProperties(Properties props) {
        Enumeration<?> names = props.propertyNames();
        while (names.hasMoreElements()) {
            // The cast assumes string keys, which propertyNames also requires.
            String key = (String) names.nextElement();
            String value = props.getProperty(key);
            // getProperty returns null for a non-String value. The loop stops at the first bad
            // key, so keys enumerated earlier may already be trimmed.
            if (value == null || !ApptimizeManager.KNOWN_KEYS.contains(key)) {
                throw new ConfigException(messages[57] + key);
            }

            // Trimming matters because Long.parseLong rejects " 42" and Boolean.valueOf(" true ")
            // yields false. setProperty writes to the main table, so a trimmed default becomes a
            // direct entry that later containsKey checks see.
            props.setProperty(key, value.trim());
        }
    }

    public static String getEnvironment(Properties props) {
        // The presence of one key returns another key's property verbatim and skips map validation
        // entirely.
        if (props.containsKey(messages[53]))
            return props.getProperty(messages[51]);

        return lookupProperty(props, messages[52], ENVIRONMENTS);
    }

    public static String getRegionName(Properties props) {
        // Same short-circuit as getEnvironment, using the region keys.
        if (props.containsKey(messages[49]))
            return props.getProperty(messages[48]);

        return lookupProperty(props, messages[47], REGIONS);
    }

    private static String lookupProperty(Properties props, String key, Map<String, String> map) {
        // Properties.containsKey checks only the main table and ignores defaults, so a value held
        // only in defaults gives null here unless validateProperties copied it.
        if (props.containsKey(key)) {
            String value = props.getProperty(key);
            // A present but unmapped value throws ConfigException naming both the key and the
            // value.
            if (!map.containsKey(value))
                throw new ConfigException(messages[12] + key + messages[13] + value);

            return map.get(value);
        }
        return null;
    }

    public static Long getLongProperty(Properties props) throws ConfigException {
        String value = props.getProperty(messages[56]);
        // Absent gives null; "42" gives 42L; "4x2" throws ConfigException without the parse cause.
        if (value != null) {
            try {
                return Long.parseLong(value);
            } catch (NumberFormatException e) {
                throw new ConfigException(messages[55]);
            }
        }

        return null;
    }

    public static Boolean getOptionalBoolean(Properties props) {
        String value = props.getProperty(messages[14]);
        // Tri-state: null when absent, true only for "true" in any case, false for any other text.
        if (value != null)
            return Boolean.valueOf(value);

        return null;
    }

    public static String getStringProperty(Properties props) {
        return props.getProperty(messages[50]);
    }

    public static boolean getFlag(Properties props) {
        String flagValue = props.getProperty(messages[54]);
        // Absent gives false; as with getOptionalBoolean, only "true" in any case gives true.
        if (flagValue != null)
            return Boolean.valueOf(flagValue);

        return false;
    }

    public void flush() {
        // Commits run in order, so if the primary commit throws, the secondary writes stay
        // pending.
        primaryStore.pendingWrites().commit();
        secondaryStore.pendingWrites().commit();
    }

    public Context getContext() {
        return context;
    }

    public String getAppKey() {
        return appKey;
    }

    public ApptimizeOptions getOptions() {
        return options;
    }

    public RuntimeException runNamedTest(final ApptimizeTest testClass, String testName, String methodName) {
        // Always passes a non-null reference, so participation is recorded and the info log
        // written, unlike runTest when no variant is assigned.
        return invokeTest(testClass, new TestMethodRef(testName, methodName, false, null), testName, store);
    }

    static {
        // Runs after KNOWN_KEYS, ENVIRONMENTS and REGIONS are built, in textual order.
        TAG = ApptimizeManager.class.getSimpleName();
    }

    // First decoding stage: single-character strings get their only character xored.
    private static char[] splitChars(String str) {
        char[] chars = str.toCharArray();
        int length;
        do {
            length = chars.length;
            if (length != 1) {
                return chars;
            }
        } while (length == 0);
        // 0x6e is 110, and unscramble then xors index 0 with 92, so a lone character ends up xored
        // with 50 in total.
        chars[0] ^= 0x6e;
        return chars;
    }

    // Second decoding stage: xors every character with a five-value repeating key.
    private static String unscramble(char[] chars) {
        int i = 0;
        while (i < chars.length) {
            int key;
            // The index modulo five picks the key; for example, index 7 gives 2 and key 23, and
            // index 5 gives 0 and key 92.
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 23;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 110;
                    break;
            }
            // Works in place on the array, which splitChars took from toCharArray, so the source
            // string is unchanged.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        // intern returns the pooled instance, so equal decoded strings share one object.
        return new String(chars).intern();
    }

    /**
     * Methods read this table by fixed index, so reordering entries changes which text each log
     * call or key uses. It is assigned in the last static block, and any static initializer above
     * that read it would see null.
     */
    private static final String[] messages;

    static {
        messages = new String[]{unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")),
                unscramble(splitChars("")), unscramble(splitChars("")),
                unscramble(splitChars(""))};
    }
}
