/* Stand-in for the Parse SDK's installation: it keeps the values put on it, and its first save gives it an object id, as the server would. */
package com.parse;

import android.util.Log;

import java.util.TreeMap;
import java.util.UUID;

public class ParseInstallation {
	static ParseInstallation current;
	private final String installationId = UUID.randomUUID().toString();
	private final TreeMap<String, Object> values = new TreeMap<>();
	private String objectId;

	public static ParseInstallation getCurrentInstallation() {
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public void saveInBackground() {
		if (objectId == null) {
			objectId = UUID.randomUUID().toString().substring(0, 10);
		}
		Log.i(Parse.TAG, "installation " + objectId + " saved for " + Parse.applicationId + " " + values);
	}
}
