/* Stand-in for Google+ in Google Play services, a sign-in service: only its people API is used. */
package com.google.android.gms.plus;

public final class Plus {
	public static final People PeopleApi = new People();
}
