package com.midavex.etherlords.analytics;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

public class ECommerce {

	Activity mActivity;
	public enum TrackerName 
	{      
	       APP_TRACKER, // Tracker used only in this app.     
	       GLOBAL_TRACKER, // Tracker used by all the apps from a company. eg: roll-up tracking.     
	       ECOMMERCE_TRACKER, // Tracker used by all ecommerce transactions from a company. 
	}
	/**
	 * One tracker per name, created lazily; every name uses the same property ID.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	public void sendDataToTrackers(Map<String,String> paramMap)
	{
		// Always sends through the app tracker, whatever the map holds.
		Tracker t = getTracker(TrackerName.APP_TRACKER);
	    t.send(paramMap);
	}
	
	
	void send()
	{
		
	}
	
	// The Google Analytics property ID.
	private static final String PROPERTY_ID = "UA-00000000-0"; 

	/**
	 * Synchronized so two threads asking for the same name cannot create two trackers.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {  

       if (!mTrackers.containsKey(trackerId)) {
          GoogleAnalytics analytics = GoogleAnalytics.getInstance(mActivity);
          Tracker t = analytics.newTracker(PROPERTY_ID);   
          mTrackers.put(trackerId, t);    
       }    
       return mTrackers.get(trackerId);
	}	     
	
	public ECommerce(Activity activity) {
		mActivity = activity;
	}

}
