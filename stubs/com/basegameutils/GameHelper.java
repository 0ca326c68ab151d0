/*
 * Replacement for GameHelper, the sign-in helper from Google's Play Games samples (on no registry):
 * connects the stand-in's GoogleApiClient and tells its listener whether sign-in succeeded. A
 * failure during a user-initiated sign-in opens its resolution, whose result reconnects (ok) or ends
 * the sign-in as failed.
 */
package com.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class GameHelper implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	public static final int CLIENT_GAMES = 1;
	public static final int CLIENT_PLUS = 2;
	static final String TAG = "GameHelper";
	static final int RC_RESOLVE = 9001;
	private final Activity activity;
	private GoogleApiClient client;
	private GameHelperListener listener;
	private boolean connectOnStart = true;
	private boolean userInitiated;

	/**
	 * clientsToUse is only logged here; the sample's GameHelper uses it to pick which APIs, such
	 * as Games and Plus, its client is built with.
	 */
	public GameHelper(Activity activity, int clientsToUse) {
		this.activity = activity;
		Log.i(TAG, "clients " + clientsToUse);
	}

	public void enableDebugLog(boolean enabled) {
		Log.i(TAG, "debug log " + enabled);
	}

	public void setConnectOnStart(boolean connectOnStart) {
		this.connectOnStart = connectOnStart;
	}

	public void setup(GameHelperListener listener) {
		this.listener = listener;
		client = new GoogleApiClient(activity);
		client.registerConnectionCallbacks(this);
		client.registerConnectionFailedListener(this);
	}

	public GoogleApiClient getApiClient() {
		return client;
	}

	public void onStart(Activity activity) {
		if (connectOnStart) {
			client.connect();
		}
	}

	public void onStop() {
		client.disconnect();
	}

	public void beginUserInitiatedSignIn() {
		userInitiated = true;
		client.connect();
	}

	public boolean isSignedIn() {
		return client.isConnected();
	}

	/**
	 * Only disconnects here; the sample's signOut also signs out of Games and clears the Plus
	 * account.
	 */
	public void signOut() {
		client.disconnect();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != RC_RESOLVE) {
			return;
		}
		Log.i(TAG, "resolution result " + resultCode);
		if (resultCode == Activity.RESULT_OK) {
			client.connect();
		} else {
			userInitiated = false;
			listener.onSignInFailed();
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		userInitiated = false;
		listener.onSignInSucceeded();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.i(TAG, "connection suspended " + cause);
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		if (userInitiated && result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, RC_RESOLVE);
			} catch (IntentSender.SendIntentException e) {
				client.connect();
			}
		} else {
			listener.onSignInFailed();
		}
	}
}
