/*
 * A runnable walkthrough that drives the library as an app would and prints each step. It
 * validates properties, listens for participation, runs a test both by its stored variant and by
 * name, and reads one stored variable and one that falls back to its default. It then tracks two
 * events, flushes and re-reads the identifier, and finally activates LibraryLoader and tries to
 * initialize it.
 */
package com.apptimize;

import android.content.Context;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The library used as an app uses it; run alone with: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Each variant prints its name, so the output shows which one ran.
     */
    public static class CheckoutTest extends ApptimizeTest {
        @Override
        public void baseline() {
            System.out.println("checkout: baseline");
        }

        public void greenButton() {
            System.out.println("checkout: greenButton");
        }

        public void bigButton() {
            System.out.println("checkout: bigButton");
        }
    }

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        SdkCore core = new SdkCore(new Timer());
        Storage primary = new Storage(context, "primary");
        Storage secondary = new Storage(context, "secondary");
        ExperimentStore store = new ExperimentStore(primary);
        ApptimizeManager manager = new ApptimizeManager(store, new SessionState(), core, context, "example-app-key",
                primary, secondary, new ApptimizeOptions());

        // The known property keys are hidden strings, so the one known key is "".
        Properties props = new Properties();
        props.setProperty("", " 30 ");
        // Trims the value to 30 in place before it is read as a long.
        ApptimizeManager.validateProperties(props);
        System.out.println("long property: " + ApptimizeManager.getLongProperty(props));
        System.out.println("flag: " + ApptimizeManager.getFlag(props));
        props.setProperty("unknown", "1");
        try {
            // The unknown key makes validation throw, and the error is printed rather than
            // rethrown.
            ApptimizeManager.validateProperties(props);
        } catch (ConfigException e) {
            System.out.println("unknown key: " + e);
        }

        manager.setExperimentListener(name -> System.out.println("took part: \"" + name + "\""));
        CheckoutTest checkout = new CheckoutTest();
        // The test key format is hidden too, so every test is stored under "".
        manager.putObject("", new TestMethodRef("checkout", "greenButton", false, null));
        // Runs greenButton from the stored reference, and then runNamedTest runs bigButton; both
        // print null on success.
        System.out.println("runTest: " + manager.runTest("checkout", checkout));
        System.out.println("runNamedTest: " + manager.runNamedTest(checkout, "checkout", "bigButton"));

        ApptimizeVar<Double> price = new ApptimizeVar<>("price", ValueType.DOUBLE, 9.99, null);
        ApptimizeVar<String> title = new ApptimizeVar<>("title", ValueType.STRING, "Welcome", null);
        // The value 4.99 is wrapped as a DOUBLE, so price prints 4.99, while title has nothing
        // stored and prints Welcome.
        manager.putObject("price", 4.99);
        System.out.println("price: " + manager.getVariableValue(price));
        System.out.println("title: " + manager.getVariableValue(title));

        EventKind purchase = new EventKind("purchase");
        manager.setEventProperty(purchase, "item", "hat");
        // Each tracked event stores a snapshot of the current properties, so the history shows hat
        // and then scarf, while the current properties show only scarf.
        manager.trackEvent(purchase);
        manager.setEventProperty(purchase, "item", "scarf");
        manager.trackEvent(purchase);
        System.out.println("event properties: " + manager.getEventProperties(purchase));
        System.out.println("history: " + manager.getHistory());
        System.out.println("test infos: " + manager.getTestInfos().keySet());
        System.out.println("identifier: " + manager.getIdentifier());
        // Commits the queued identifier, so a fresh store over primary reads the same identifier
        // back.
        manager.flush();
        System.out.println("flushed; identifier kept: " + new ExperimentStore(new Storage(context, "primary")).getIdentifier());

        // Only initialize is inside the try, so a RuntimeException from activate would end the run
        // instead of being printed.
        LibraryLoader.activate();
        try {
            System.out.println("LibraryLoader.initialize: " + LibraryLoader.initialize(context, core));
        } catch (RuntimeException e) {
            // The hooking runtime is not part of this repository and its names are hidden strings.
            System.out.println("LibraryLoader.initialize failed: " + e);
        }
    }
}
