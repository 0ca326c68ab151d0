/*
 * Turns a quest-load result into one boolean for a NewsListener: true when at least one quest came
 * back. The buffer is closed after its count is read.
 */
package com.midavex.etherlords.googleevents;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.Quests;

public class NewsResultCallback implements ResultCallback<Quests.LoadQuestsResult>
{
	private NewsListener listener;

	public NewsResultCallback(NewsListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onResult(Quests.LoadQuestsResult r)
	{
		QuestBuffer questBuffer = r.getQuests();
		listener.OnNews(questBuffer.getCount() > 0);
		questBuffer.close();
	}
}
