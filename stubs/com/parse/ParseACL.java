/* Stand-in for the Parse SDK's access control list: keeps its public read flag and the default ACL. */
package com.parse;

import android.util.Log;

public class ParseACL {
	static ParseACL defaultACL;
	private boolean publicReadAccess;

	public void setPublicReadAccess(boolean allowed) {
		publicReadAccess = allowed;
	}

	public static void setDefaultACL(ParseACL acl, boolean withAccessForCurrentUser) {
		defaultACL = acl;
		Log.i(Parse.TAG, "default ACL public read " + acl.publicReadAccess + ", current user access " + withAccessForCurrentUser);
	}
}
