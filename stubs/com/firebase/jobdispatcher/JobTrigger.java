package com.firebase.jobdispatcher;

/** Stands in for Firebase JobDispatcher (not served): when a job is due, in seconds from its scheduling. */
public class JobTrigger {
	final int windowStart;
	final int windowEnd;

	JobTrigger(int windowStart, int windowEnd) {
		this.windowStart = windowStart;
		this.windowEnd = windowEnd;
	}
}
