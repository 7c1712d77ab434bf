package com.apptimize;

// The options the SDK was started with: built by the caller and handed back by ApptimizeManager.
public class ApptimizeOptions {
}
