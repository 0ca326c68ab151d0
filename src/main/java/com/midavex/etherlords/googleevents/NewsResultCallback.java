package com.midavex.etherlords.googleevents;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.Quests;

public class NewsResultCallback implements ResultCallback
{
	private NewsListener back;

	public NewsResultCallback(NewsListener back)
	{
		this.back = back;
	}

	@Override
	public void onResult(Result result)
	{
		// Any result other than LoadQuestsResult throws ClassCastException here.
		Quests.LoadQuestsResult r = (Quests.LoadQuestsResult) result;
		QuestBuffer eb = r.getQuests();
		back.OnNews(eb.getCount() > 0);
		// The buffer is closed only after reading the count, to release its data.
		eb.close();
	}
}
