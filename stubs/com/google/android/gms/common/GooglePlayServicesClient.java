/* Stand-in for Google Play services' GooglePlayServicesClient: only its connection-failed listener is used. */
package com.google.android.gms.common;

public interface GooglePlayServicesClient {
	interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
