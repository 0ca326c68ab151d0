/*
 * Stand-in for Google Play Games services, a game's server: answers from the stand-in's data that
 * GoogleApiClient holds, records unlocks, best scores and quest progress there, and logs each call.
 * Its screens are plain intents.
 */
package com.google.android.gms.games;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;

public final class Games {
	static final String TAG = GoogleApiClient.TAG;
	public static final Quests Quests = new Quests();

	public static class Players {
		public static Player getCurrentPlayer(GoogleApiClient client) {
			return new Player(client.account);
		}
	}

	public static class Achievements {
		public static void unlock(GoogleApiClient client, String id) {
			client.unlockedAchievements.add(id);
			Log.i(TAG, "achievement unlocked " + id);
		}

		public static Intent getAchievementsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_ACHIEVEMENTS");
		}
	}

	public static class Leaderboards {
		public static void submitScore(GoogleApiClient client, String leaderboardId, long score) {
			client.bestScores.merge(leaderboardId, score, Math::max);
			Log.i(TAG, "score " + score + " on " + leaderboardId + ", best " + client.bestScores.get(leaderboardId));
		}

		public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
			return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
		}

		public static Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
			return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboardId", leaderboardId);
		}
	}

	public static class Events {
		/** Adds to each accepted quest whose current milestone counts the event; one that reaches its target is completed. */
		public static void increment(GoogleApiClient client, String eventId, int steps) {
			Log.i(TAG, "event " + eventId + " +" + steps);
			for (Quest quest : client.quests) {
				Milestone milestone = quest.getCurrentMilestone();
				if (quest.state == Quest.STATE_ACCEPTED && milestone.getEventId().equals(eventId)) {
					milestone.progress += steps;
					Log.i(TAG, "quest " + quest.getQuestId() + " progress " + milestone.progress + "/" + milestone.getTargetProgress());
					if (milestone.progress >= milestone.getTargetProgress()) {
						quest.state = Quest.STATE_COMPLETED;
						if (client.questUpdateListener != null) {
							client.questUpdateListener.onQuestCompleted(quest);
						}
					}
				}
			}
		}
	}
}
