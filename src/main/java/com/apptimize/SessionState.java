package com.apptimize;

// The state of the current session: built by the caller and handed back by ApptimizeManager.
public class SessionState {
}
