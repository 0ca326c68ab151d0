/*
 * Stand-in for Play Games' Quests API: loads the stand-in's quests by selector (a state, or 101
 * completed with its milestone unclaimed, or 103 recently failed), claims and accepts them, and logs
 * the popups that the player would see.
 */
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.Arrays;

public class Quests {
	public static final int SELECT_UPCOMING = 1;
	public static final int SELECT_OPEN = 2;
	public static final int SELECT_ACCEPTED = 3;
	public static final int SELECT_COMPLETED = 4;
	public static final int SELECT_FAILED = 6;
	public static final int SELECT_COMPLETED_UNCLAIMED = 101;
	public static final int SELECT_RECENTLY_FAILED = 103;
	public static final int SORT_ORDER_ENDING_SOON_FIRST = 1;
	private static final String TAG = GoogleApiClient.TAG;

	public interface LoadQuestsResult extends Result {
		QuestBuffer getQuests();
	}

	/**
	 * sortOrder and forceReload are ignored here, so quests keep the data file's order; the
	 * library sorts by the order asked.
	 */
	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
		final QuestBuffer quests = new QuestBuffer();
		for (Quest quest : client.quests) {
			for (int selector : questSelectors) {
				if (selects(selector, quest)) {
					quests.add(quest);
					break;
				}
			}
		}
		Log.i(TAG, "quests " + Arrays.toString(questSelectors) + ": " + quests.size());
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult() {
			public Status getStatus() {
				return new Status(CommonStatusCodes.SUCCESS);
			}

			public QuestBuffer getQuests() {
				return quests;
			}
		});
	}

	private static boolean selects(int selector, Quest quest) {
		switch (selector) {
		case SELECT_COMPLETED_UNCLAIMED:
			return quest.state == Quest.STATE_COMPLETED && !quest.getCurrentMilestone().claimed;
		case SELECT_RECENTLY_FAILED:
			return quest.state == Quest.STATE_FAILED;
		default:
			return quest.state == selector;
		}
	}

	private static Quest find(GoogleApiClient client, String questId) {
		for (Quest quest : client.quests) {
			if (quest.getQuestId().equals(questId)) {
				return quest;
			}
		}
		return null;
	}

	/**
	 * Marks the milestone claimed at once and returns nothing, where the library's claim returns a
	 * PendingResult.
	 */
	public void claim(GoogleApiClient client, String questId, String milestoneId) {
		Quest quest = find(client, questId);
		if (quest != null && quest.getCurrentMilestone().getMilestoneId().equals(milestoneId)) {
			quest.getCurrentMilestone().claimed = true;
			Log.i(TAG, "quest " + questId + " milestone " + milestoneId + " claimed");
		}
	}

	/** Play Games' own call when the player accepts an open quest on the quests screen. */
	public void accept(GoogleApiClient client, String questId) {
		Quest quest = find(client, questId);
		if (quest != null && quest.state == Quest.STATE_OPEN) {
			quest.state = Quest.STATE_ACCEPTED;
			Log.i(TAG, "quest " + questId + " accepted");
		}
	}

	/**
	 * Only logs here; the library shows a popup over the game.
	 */
	public void showStateChangedPopup(GoogleApiClient client, String questId) {
		Quest quest = find(client, questId);
		Log.i(TAG, "popup: quest " + questId + " state " + (quest == null ? "unknown" : quest.state));
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		client.questUpdateListener = listener;
	}

	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		return new Intent("com.google.android.gms.games.SHOW_QUESTS").putExtra("questSelectors", questSelectors);
	}
}
