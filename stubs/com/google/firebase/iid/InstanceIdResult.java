package com.google.firebase.iid;

/** Stands in for Firebase instance id (not served): the answer to getInstanceId(). */
public interface InstanceIdResult {
	String getToken();
}
