/*
 * Reads service keys and conversion settings from string resources by name when the process
 * starts, and initializes each backend and analytics library before any activity runs. Parse comes
 * first; then automatic users, a default ACL and a background save of the installation; then the
 * AppsFlyer key and a one-time AdWords conversion report.
 */
package com.midavex.etherlords;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.parse.Parse;
import com.parse.ParseACL;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

public class EoUnityPlayerApplication extends Application {

	/**
	 * Resolves a string resource by name within the fixed package; a name with no resource gives
	 * identifier 0, and getString then throws Resources.NotFoundException.
	 */
	private String getResString(String name)
	{
		return getString(getResources().getIdentifier(name, "string", "com.midavex.etherlords"));		
	}
	
    @Override
    public void onCreate() {
        super.onCreate();
        String ParseAppKey = getResString("PARSE_APP_KEY");
        String ParseClientKey   = getResString("PARSE_CLIENT_KEY");
        String AppsFlyerKey = getResString("APPS_FLYER_DEV_KEY");
        
        // Must run before the ParseUser, ParseACL and ParseInstallation calls below, which need
        // the initialized client.
        Parse.initialize(this, ParseAppKey, ParseClientKey);

        ParseUser.enableAutomaticUser();
        ParseACL defaultACL = new ParseACL();
        
        // If you would like all objects to be private by default, remove this
        // line.
        defaultACL.setPublicReadAccess(true);
        
        // The true flag also grants the current user read and write access, on top of the public
        // read set above.
        ParseACL.setDefaultACL(defaultACL, true);
        
        // Save your installation in the background
		ParseInstallation.getCurrentInstallation().saveInBackground();
		
		AppsFlyerLib.setAppsFlyerKey(AppsFlyerKey);
		
		String AdWordConversionId = getResString("ADWORD_CONVERSION_ID");
	    String AdWordConversionLabel = getResString("ADWORD_CONVERSION_LABEL");
	    String AdWordConversionValue = getResString("ADWORD_CONVERSION_VALUE");
	    
	    // The final false marks the conversion as non-repeatable.
	    AdWordsConversionReporter.reportWithConversionId(getApplicationContext(), AdWordConversionId, AdWordConversionLabel, AdWordConversionValue, false);
	}
}
