package com.firebase.jobdispatcher;

/**
 * Stands in for Firebase JobDispatcher (not served): how a job that asks to run again is retried.
 * Jobs here never ask (onStartJob returns false), so the strategy holds nothing.
 */
public final class RetryStrategy {
	public static final RetryStrategy DEFAULT_EXPONENTIAL = new RetryStrategy();

	private RetryStrategy() {
	}
}
