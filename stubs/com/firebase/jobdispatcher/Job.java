/*
 * Holds a job's settings as its builder set them. In this stub, build() runs none of the library's
 * validation and returns the builder's single Job, so later setter calls still change it.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/** Stands in for Firebase JobDispatcher (not served): a job as its builder made it. */
public final class Job {
	static final int ON_ANY_NETWORK = 2;
	static final int DEVICE_CHARGING = 4;

	Class<? extends JobService> service;
	String tag;
	boolean recurring;
	int lifetime;
	JobTrigger trigger = Trigger.executionWindow(0, 0);
	boolean replaceCurrent;
	RetryStrategy retryStrategy = RetryStrategy.DEFAULT_EXPONENTIAL;
	int[] constraints = new int[0];
	Bundle extras;

	public static final class Builder {
		private final Job job = new Job();

		public Builder setService(Class<? extends JobService> service) { job.service = service; return this; }
		public Builder setTag(String tag) { job.tag = tag; return this; }
		public Builder setRecurring(boolean recurring) { job.recurring = recurring; return this; }
		public Builder setLifetime(int lifetime) { job.lifetime = lifetime; return this; }
		public Builder setTrigger(JobTrigger trigger) { job.trigger = trigger; return this; }
		public Builder setReplaceCurrent(boolean replace) { job.replaceCurrent = replace; return this; }
		public Builder setRetryStrategy(RetryStrategy strategy) { job.retryStrategy = strategy; return this; }
		public Builder setConstraints(int... constraints) { job.constraints = constraints; return this; }
		public Builder setExtras(Bundle extras) { job.extras = extras; return this; }

		public Job build() {
			return job;
		}
	}
}
