/* Stand-in for Play Games' Milestone: the event it counts, its progress and target, and whether it was claimed. */
package com.google.android.gms.games.quest;

import org.json.JSONException;
import org.json.JSONObject;

public class Milestone {
	private final String milestoneId;
	private final String eventId;
	private final long targetProgress;
	public long progress;
	public boolean claimed;

	Milestone(JSONObject json) throws JSONException {
		milestoneId = json.getString("id");
		eventId = json.getString("eventId");
		progress = json.getLong("progress");
		targetProgress = json.getLong("target");
	}

	public String getMilestoneId() {
		return milestoneId;
	}

	public String getEventId() {
		return eventId;
	}

	public long getCurrentProgress() {
		return progress;
	}

	public long getTargetProgress() {
		return targetProgress;
	}
}
