/* Stand-in for Play Games' Quest: one quest of the stand-in's data, with its state and current milestone. */
package com.google.android.gms.games.quest;

import org.json.JSONException;
import org.json.JSONObject;

public class Quest {
	public static final int STATE_OPEN = 2;
	public static final int STATE_ACCEPTED = 3;
	public static final int STATE_COMPLETED = 4;
	public static final int STATE_FAILED = 6;

	private final String questId;
	private final Milestone milestone;
	public int state;

	public Quest(JSONObject json) throws JSONException {
		questId = json.getString("id");
		state = json.getInt("state");
		milestone = new Milestone(json.getJSONObject("milestone"));
	}

	public String getQuestId() {
		return questId;
	}

	public Milestone getCurrentMilestone() {
		return milestone;
	}
}
