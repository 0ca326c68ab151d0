/* Stand-in for Play Games' QuestBuffer. */
package com.google.android.gms.games.quest;

import java.util.ArrayList;

public class QuestBuffer extends ArrayList<Quest> {
	public int getCount() {
		return size();
	}

	public void close() {
		clear();
	}
}
