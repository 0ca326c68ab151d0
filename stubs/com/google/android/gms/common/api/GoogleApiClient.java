/*
 * Stand-in for Google Play services' GoogleApiClient and the Play Games account behind it. Its data
 * comes from a JSON file (system property playgames.data, else stubs/playgames.json): the account or
 * none, and the quests. It connects when there is an account; else the failure listeners get
 * SIGN_IN_REQUIRED. What the games and plus stand-ins record lives here.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestUpdateListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GoogleApiClient {
	public static final String TAG = "PlayGames";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public final JSONObject account;
	public final List<Quest> quests = new ArrayList<>();
	public final Set<String> unlockedAchievements = new HashSet<>();
	public final Map<String, Long> bestScores = new HashMap<>();
	public QuestUpdateListener questUpdateListener;
	private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
	private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();
	private boolean connected;

	/**
	 * The library builds clients with GoogleApiClient.Builder; this one reads the data file
	 * instead and throws IllegalStateException if it is missing or not valid JSON.
	 */
	public GoogleApiClient(Context context) {
		String path = System.getProperty("playgames.data", "stubs/playgames.json");
		try {
			JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			account = data.optJSONObject("account");
			JSONArray list = data.optJSONArray("quests");
			for (int i = 0; list != null && i < list.length(); i++) {
				quests.add(new Quest(list.getJSONObject(i)));
			}
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("Play Games data " + path, e);
		}
	}

	public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
		connectionCallbacks.add(callbacks);
	}

	public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
		failedListeners.add(listener);
	}

	public void connect() {
		Log.i(TAG, "connect" + (connected ? ": already connected" : ""));
		if (connected) {
			return;
		}
		PendingResult.onMainThread(() -> {
			if (account != null) {
				connected = true;
				for (ConnectionCallbacks callbacks : connectionCallbacks) {
					callbacks.onConnected(null);
				}
			} else {
				for (OnConnectionFailedListener listener : failedListeners) {
					listener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
				}
			}
		});
	}

	public void disconnect() {
		Log.i(TAG, "disconnect");
		connected = false;
	}

	public boolean isConnected() {
		return connected;
	}
}
