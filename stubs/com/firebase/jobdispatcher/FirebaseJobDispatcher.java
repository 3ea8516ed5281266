package com.firebase.jobdispatcher;

/** Stands in for Firebase JobDispatcher (not served): schedules jobs through its driver. */
public class FirebaseJobDispatcher {
	private final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	/**
	 * This never throws, while the library's mustSchedule throws when scheduling fails.
	 */
	public void mustSchedule(Job job) {
		driver.schedule(job);
	}

	public void cancelAll() {
		driver.cancelAll();
	}
}
