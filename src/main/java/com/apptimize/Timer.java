package com.apptimize;

// The SDK's timer settings: built by the caller and handed back by ApptimizeManager.getSettings().
public class Timer {
}
