/*
 * Always of type TEST. ApptimizeManagerTest shows that a method name matching no public method
 * without parameters makes the test run baseline instead.
 */
package com.apptimize;

// The variant of a test that is to run: the name of the public method to call on the test.
public class TestMethodRef extends ExperimentValue {
    private final String methodName;

    public TestMethodRef(String testName, String methodName, boolean useDefault, Object value) {
        super(ValueType.TEST, value, useDefault);
        this.methodName = methodName;
    }

    public String getMethodName() {
        return methodName;
    }
}
