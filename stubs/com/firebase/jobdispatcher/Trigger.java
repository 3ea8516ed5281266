package com.firebase.jobdispatcher;

/** Stands in for Firebase JobDispatcher (not served): makes job triggers. */
public final class Trigger {
	/** Due between windowStart and windowEnd seconds from now */
	public static JobTrigger executionWindow(int windowStart, int windowEnd) {
		// Unlike the library, takes a negative or reversed window without throwing.
		return new JobTrigger(windowStart, windowEnd);
	}
}
