/*
 * Copies a quest's id, plus its current milestone's progress and target, into public fields, for
 * example 3 of 10.
 */
package com.midavex.etherlords.googleevents;

import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;

public class QuestProgress
{
	public String QuestId;
	public long Progress, Target;
	
	public QuestProgress(Quest quest)
	{
		Milestone milestone = quest.getCurrentMilestone();

		Progress = milestone.getCurrentProgress();
		Target = milestone.getTargetProgress();
		QuestId = quest.getQuestId();
	}
}
