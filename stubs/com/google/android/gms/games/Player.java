/* Stand-in for Play Games' Player: the account in the stand-in's data. */
package com.google.android.gms.games;

import android.net.Uri;

import org.json.JSONObject;

public class Player {
	private final JSONObject account;

	Player(JSONObject account) {
		this.account = account;
	}

	public String getDisplayName() {
		return account.optString("displayName");
	}

	public String getPlayerId() {
		return account.optString("playerId");
	}

	public boolean hasIconImage() {
		return !account.isNull("iconUri");
	}

	public Uri getIconImageUri() {
		return Uri.parse(account.optString("iconUri"));
	}
}
