/*
 * Bundles the Timer supplied by the caller with a Reporter and a Logger that it creates itself.
 * Every holder of the same SdkCore therefore shares one set of event counts and one logger.
 */
package com.apptimize;

// The SDK's shared services: its timer, its event reporter and its logger.
public class SdkCore {
    private final Timer timer;
    private final Reporter reporter = new Reporter();
    private final Logger logger = new Logger();

    public SdkCore(Timer timer) {
        this.timer = timer;
    }

    public Timer timer() {
        return timer;
    }

    public Reporter reporter() {
        return reporter;
    }

    public Logger logger() {
        return logger;
    }
}
