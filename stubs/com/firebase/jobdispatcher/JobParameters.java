package com.firebase.jobdispatcher;

/** Stands in for Firebase JobDispatcher (not served): what a running job is told about itself. */
public interface JobParameters {
	String getTag();
}
