/*
 * Callback told whether a quest load returned any quests.
 */
package com.midavex.etherlords.googleevents;

public interface NewsListener
{
	void OnNews(boolean ok);
}
