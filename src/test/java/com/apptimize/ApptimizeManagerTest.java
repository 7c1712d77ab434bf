/*
 * Robolectric tests of ApptimizeManager, built per test over a real ExperimentStore, two storages
 * backed by SharedPreferences and a fresh SdkCore. They cover how runTest chooses a variant from
 * the stored TestMethodRef, and when getVariableValue prefers a stored value over the default and
 * reports a mismatch. They also check that values, event properties, history and identifiers
 * round-trip, and how the static property helpers validate and parse. Probe records each variant
 * it runs, so order and fallbacks can be asserted.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeManagerTest {
    // The key format is one of the hidden strings, so every test name maps to this store key.
    private static final String TEST_KEY = "";

    /**
     * A test double in which each variant appends its name to ran. checked declares a checked
     * exception, and failing throws one shared instance, so the test can assert it gets that exact
     * object back.
     */
    public static class Probe extends ApptimizeTest {
        final List<String> ran = new ArrayList<>();
        final RuntimeException failure = new IllegalStateException();

        @Override
        public void baseline() {
            ran.add("baseline");
        }

        public void variantA() {
            ran.add("variantA");
        }

        public void variantB() {
            ran.add("variantB");
        }

        public void checked() throws Exception {
            ran.add("checked");
        }

        public void failing() {
            throw failure;
        }
    }

    private Context context;
    private SdkCore core;
    private Storage secondary;
    private ApptimizeManager manager;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        core = new SdkCore(new Timer());
        Storage primary = new Storage(context, "primary");
        secondary = new Storage(context, "secondary");
        // primary backs both the store and the manager, so the identifier the store queues is the
        // one the manager's flush later commits.
        manager = new ApptimizeManager(new ExperimentStore(primary), new SessionState(), core, context, "app-key",
                primary, secondary, new ApptimizeOptions());
    }

    @Test
    public void runTestRunsTheStoredVariantAndRecordsIt() {
        List<String> heard = new ArrayList<>();
        // heard::add acts as the listener and collects each reported key.
        manager.setExperimentListener(heard::add);
        Probe probe = new Probe();
        manager.putObject(TEST_KEY, new TestMethodRef("t", "variantA", false, null));
        // On success runTest returns null, runs only variantA, and records participation under
        // TEST_KEY rather than under the test name t.
        assertNull(manager.runTest("t", probe));
        assertEquals(Collections.singletonList("variantA"), probe.ran);
        assertEquals(Collections.singletonList(TEST_KEY), heard);
        assertTrue(manager.getTestInfos().containsKey(TEST_KEY));
    }

    @Test
    public void runTestFallsBackToBaselineAndHandsBackRuntimeExceptions() {
        // Four cases each run baseline and record nothing: no stored value, a non-TEST value, an
        // unknown method name, and a variant that declares a checked exception.
        Probe probe = new Probe();
        assertNull(manager.runTest("t", probe));
        manager.putObject(TEST_KEY, 1.0);
        assertNull(manager.runTest("t", probe));
        manager.putObject(TEST_KEY, new TestMethodRef("t", "missing", false, null));
        assertNull(manager.runTest("t", probe));
        manager.putObject(TEST_KEY, new TestMethodRef("t", "checked", false, null));
        assertNull(manager.runTest("t", probe));
        assertEquals(Arrays.asList("baseline", "baseline", "baseline", "baseline"), probe.ran);
        assertTrue(manager.getTestInfos().isEmpty());

        manager.putObject(TEST_KEY, new TestMethodRef("t", "failing", false, null));
        // A RuntimeException thrown by the variant is returned, as the same instance, instead of
        // being thrown.
        assertSame(probe.failure, manager.runTest("t", probe));
    }

    @Test
    public void runNamedTestRunsTheNamedVariant() {
        Probe probe = new Probe();
        // Runs the variant named in the call even though nothing is stored, and returns null.
        assertNull(manager.runNamedTest(probe, "t", "variantB"));
        assertEquals(Collections.singletonList("variantB"), probe.ran);
    }

    @Test
    public void getVariableValueTakesTheStoredValueOnlyWhenItFits() {
        // Trace: with nothing stored the default 1.0 is returned, and a stored DOUBLE 2.0 is used.
        // A STRING under n does not fit, so the default is returned and one EventType.v is
        // counted. A DOUBLE flagged useDefault gives 1.0 without a report.
        ApptimizeVar<Double> number = new ApptimizeVar<>("n", ValueType.DOUBLE, 1.0, null);
        assertEquals(1.0, manager.getVariableValue(number), 0);
        manager.setDouble("n", 2.0);
        assertEquals(2.0, manager.getVariableValue(number), 0);
        manager.putObject("n", "text");
        assertEquals(1.0, manager.getVariableValue(number), 0);
        assertEquals(1, core.reporter().count(EventType.v));
        manager.putObject("n", new ExperimentValue(ValueType.DOUBLE, 3.0, true));
        assertEquals(1.0, manager.getVariableValue(number), 0);

        // With localizedText Hello, a plain string and a value meant for Bonjour both fall back
        // and each adds one report, taking the count from 1 to 3; only a value meant for Hello is
        // returned.
        ApptimizeVar<String> text = new ApptimizeVar<>("s", ValueType.STRING, "default", "Hello");
        manager.putObject("s", "plain");
        assertEquals("default", manager.getVariableValue(text));
        manager.putObject("s", new StringExperimentValue("hi", "Bonjour"));
        assertEquals("default", manager.getVariableValue(text));
        assertEquals(3, core.reporter().count(EventType.v));
        manager.putObject("s", new StringExperimentValue("hi", "Hello"));
        assertEquals("hi", manager.getVariableValue(text));
    }

    @Test
    public void storedValuesAreReadBackUntilCleared() {
        ApptimizeVar<Double> number = new ApptimizeVar<>("n", ValueType.DOUBLE, 0.0, null);
        manager.putDouble("n", 4.0);
        assertEquals(4.0, manager.getVariableValue(number), 0);
        // After clearOverride the stored 4.0 is gone, so the default 0.0 is returned.
        manager.clearOverride("n");
        assertEquals(0.0, manager.getVariableValue(number), 0);

        Map<String, Object> map = Collections.singletonMap("k", "v");
        ApptimizeVar<Map<String, Object>> mapped = new ApptimizeVar<>("m", ValueType.DICTIONARY, null, null);
        manager.putMapped("m", ValueType.DICTIONARY, map);
        assertEquals(map, manager.getVariableValue(mapped));
        // A HashMap passed to putObject matches no earlier type, so ValueType.of classifies it as
        // DICTIONARY, and it replaces the value set through putMapped.
        manager.putObject("m", new HashMap<>(Collections.singletonMap("k", "w")));
        assertEquals("w", manager.getVariableValue(mapped).get("k"));
    }

    @Test
    public void trackedEventsCarryTheirKindsProperties() {
        EventKind open = new EventKind("open");
        EventKind buy = new EventKind("buy");
        manager.setEventProperty(open, "screen", "home");
        manager.setEventProperties(buy, Collections.singletonMap("price", 3));
        // A new EventKind with the same name finds the same properties, because EventKind.equals
        // compares names.
        assertEquals(Collections.singletonMap("screen", "home"), manager.getEventProperties(new EventKind("open")));
        manager.trackEvent(open);
        manager.trackEvent(buy);
        // History comes back in tracking order, because its keys are strictly increasing
        // timestamps.
        assertEquals(Arrays.asList(Collections.singletonMap("screen", "home"), Collections.singletonMap("price", 3)),
                new ArrayList<>(manager.getHistory().values()));
    }

    @Test
    public void identifiersAreStableAndFlushKeepsBothStorages() {
        // Trace: the manager's identifier is stable across calls. Before flush, a fresh store over
        // primary cannot see it and makes another. After flush, both storages keep their
        // identifiers, including the secondary one queued by a separate store.
        String id = manager.getIdentifier();
        assertEquals(id, manager.getIdentifier());
        String secondId = new ExperimentStore(secondary).getIdentifier();
        // A new Storage gets its own Editor, so the identifier still queued on the first one is
        // not visible to it.
        assertNotEquals(id, new ExperimentStore(new Storage(context, "primary")).getIdentifier());
        manager.flush();
        assertEquals(id, new ExperimentStore(new Storage(context, "primary")).getIdentifier());
        assertEquals(secondId, new ExperimentStore(new Storage(context, "secondary")).getIdentifier());
    }

    @Test
    public void validatePropertiesTrimsKnownKeysAndRejectsOthers() {
        Properties props = new Properties();
        // The key set here is the one validateProperties accepts; validation trims its value in
        // place, and any other key makes validation throw ConfigException.
        props.setProperty("", " 42 ");
        ApptimizeManager.validateProperties(props);
        assertEquals("42", props.getProperty(""));
        props.setProperty("unknown", "1");
        assertThrows(ConfigException.class, () -> ApptimizeManager.validateProperties(props));
    }

    @Test
    public void propertiesAreReadByType() {
        Properties props = new Properties();
        // With the key absent, each getter returns null, except getFlag, which returns false.
        assertNull(ApptimizeManager.getLongProperty(props));
        assertNull(ApptimizeManager.getOptionalBoolean(props));
        assertFalse(ApptimizeManager.getFlag(props));
        assertNull(ApptimizeManager.getEnvironment(props));
        assertNull(ApptimizeManager.getRegionName(props));

        // The same value reads back as a number, a string, an environment and a region name.
        props.setProperty("", "42");
        assertEquals(Long.valueOf(42), ApptimizeManager.getLongProperty(props));
        assertEquals("42", ApptimizeManager.getStringProperty(props));
        assertEquals("42", ApptimizeManager.getEnvironment(props));
        assertEquals("42", ApptimizeManager.getRegionName(props));
        // The value true parses as a boolean but makes getLongProperty throw ConfigException
        // rather than NumberFormatException.
        props.setProperty("", "true");
        assertTrue(ApptimizeManager.getOptionalBoolean(props));
        assertTrue(ApptimizeManager.getFlag(props));
        assertThrows(ConfigException.class, () -> ApptimizeManager.getLongProperty(props));
    }
}
