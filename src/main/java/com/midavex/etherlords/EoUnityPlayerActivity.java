/*
 * Bridges a Unity game to Android platform services: Google Play Games sign-in, achievements,
 * leaderboards, quests and events, Google Plus people, in-app billing, analytics hits, Parse
 * installation values, AppsFlyer tracking and alarm-driven local notifications. Unity calls the
 * public methods, and results come back asynchronously through UnityMessage. UnityMessage only
 * reaches the game after setUnityCallbackObjectName has named the receiving object. Most Games
 * calls are gated by isSignedIn, which needs both the helper's sign-in and the player data
 * captured in onSignInSucceeded. SecurityExceptions from service calls go to onSecurityException,
 * which disconnects the API client and tells Unity once until ConnectGoogleApiClient or a new
 * sign-in rearms it; lifecycle callbacks also keep the window fullscreen and run a launch-intent
 * billing command in onStart.
 */
package com.midavex.etherlords;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.appsflyer.AppsFlyerLib;
import com.basegameutils.GameHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.midavex.etherlords.analytics.ECommerce;
import com.midavex.etherlords.googleevents.NewsListener;
import com.midavex.etherlords.googleevents.NewsResultCallback;
import com.midavex.etherlords.googleevents.QuestProgress;
import com.midavex.etherlords.notifications.DelayedNotification;
import com.midavex.etherlords.purchase.BillingService;
import com.midavex.etherlords.purchase.Consts;
import com.midavex.etherlords.purchase.PurchaseObserver;
import com.midavex.etherlords.purchase.ResponseHandler;
import com.parse.ParseAnalytics;
import com.parse.ParseInstallation;
import com.parse.PushService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the Unity activity and also as the listener for sign-in results, quest completion and
 * quest news, so those callbacks arrive as methods of this class.
 */
public class EoUnityPlayerActivity extends UnityPlayerActivity implements GameHelper.GameHelperListener, GooglePlayServicesClient.OnConnectionFailedListener, QuestUpdateListener, NewsListener {	
	
	public static final String QUESTS_PAR = "com.midavex.etherlords.QUESTS_PAR";	
	public static final String LIST_DELIMITER = ",";
	public static final String TAG = "EoUnityPluginActivity";	
	/**
	 * Request code for a connection-error resolution screen; onActivityResult reconnects when that
	 * screen returns RESULT_OK and returns early after handling it.
	 */
	private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
	final int RC_RESOLVE = 5000;
    /**
     * Used for the achievement, leaderboard and single-board screens, whose results need no
     * handling here.
     */
    final int RC_UNUSED = 5001;
    /**
     * Marks the quest screen opened by ShowQuests, so onActivityResult can show popups for quests
     * whose state changed while it was open.
     */
    final int RC_SHOW_QUEST = 5002;
    /**
     * Lowest versionCode of the com.google.android.gms package that checkVersions accepts before a
     * sign-in may start.
     */
    final int MINIMUM_SERVICES_VERSION = 6111000;
    /**
     * Fullscreen is reapplied every 250 ms until 2000 ms of unpaused time have passed, which is
     * eight timer ticks.
     */
    final int PANEL_TIMER_INTERVAL = 250;
    final int PANEL_TIMER_DURATION = 2000;
    final int MAX_PEOPLE = 250;
	
    /**
     * Countdown in milliseconds for the fullscreen timer; each ensureFullscreen call resets it to
     * PANEL_TIMER_DURATION.
     */
    private int mPanelTimerTimeLeft = 0;
	protected GameHelper mHelper;
	public IndeterminateProgressBar mProgressBar;
	/**
	 * Holds display name, player id and icon URI at indexes 0 to 2; index 3 is allocated but not
	 * filled by this class, so getPlayerData returns it as an empty string.
	 */
	private String[] player_data = null;
	/**
	 * True only between onSignInSucceeded and a later sign-in failure or sign-out; isSignedIn
	 * requires it in addition to the helper's own state.
	 */
	private boolean dataReady = false;
	/**
	 * Set by onSignInFailed and cleared when a user-initiated sign-in begins or any sign-in
	 * succeeds; signInFailed exposes it to Unity.
	 */
	private boolean failed = false;
	private int mSDKVersion;
	/**
	 * Ids of quests that were open when ShowQuests opened the quest screen; access goes through
	 * its own monitor because a load callback writes it and onActivityResult copies it.
	 */
	private Set<String> mOpenedQuestsIds;
	private GoogleApiClient mGoogleApiClient;
	/**
	 * Once true, further security exceptions neither disconnect nor notify Unity again;
	 * ConnectGoogleApiClient and onSignInSucceeded set it back to false.
	 */
	private boolean mCouldBeDisconnected = false;
	private Timer fullscreenTimer; 
	
	private BillingService mBillingService;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	/**
	 * Launch-intent extras kept for onStart, which passes mParams and this payload to
	 * requestPurchase when the command asks for a purchase.
	 */
	private String mDeveloperPayload;
    private Handler mHandler;
    private String mParams;
    private Commands mCmd;
	
	/**
	 * Last client id written to the Parse installation, used to skip rewriting an unchanged value.
	 */
	private String mCurrentClientId;
	/**
	 * Name of the Unity object that receives every UnityMessage; while it is null, messages are
	 * only logged.
	 */
	private String mCallbackObjectName;
	/**
	 * Unity method that LoadPeople reports to; a second LoadPeople call overwrites it before the
	 * first result arrives, so both results go to the later name.
	 */
	private String mCallbackMethodName;
	
	private ECommerce mEcommerce;
	
	/**
	 * Drawable id of ic_notifications, or 0 when no such resource exists, handed to push and
	 * delayed notifications.
	 */
	private int notificationIcon;
	
	/**
	 * Maps a notification tag to the request code of its alarm, the tag's hashCode, so
	 * setNotification and cancelNotification for one tag build matching PendingIntents.
	 */
	private Map<String, Integer> alarms;
	
	 /**
	  * Immersive sticky mode lets the hidden bars reappear only briefly after an edge swipe, and
	  * the layout flags keep the content sized as if the bars were absent.
	  */
	 @SuppressLint("InlinedApi")
	 private final int mFullscreenFlags = 
		        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
		        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
		        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
		        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
		        View.SYSTEM_UI_FLAG_FULLSCREEN |
		        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	 
	 /**
	  * Reads the content view's current visibility flags, so true means the flag is in effect now,
	  * not merely requested earlier.
	  */
	 @SuppressLint("NewApi")
	private boolean hasSystemUiVisibilityFlag(int flag)
	 {
	     return (findViewById(android.R.id.content).getSystemUiVisibility() & flag) != 0;
	 }
	 
	/**
	 * Applies fullscreen at once, then replaces any earlier timer with one that reapplies it every
	 * PANEL_TIMER_INTERVAL. Ticks that fall while paused neither apply nor count down, so the 2000
	 * ms budget covers eight resumed ticks, after which the timer cancels itself.
	 */
	private void ensureFullscreen()
	{
		setFullscreen();
		if (fullscreenTimer != null)
		{
			// A cancelled Timer cannot schedule tasks again, so a fresh instance follows the
			// cancel.
			fullscreenTimer.cancel();
			fullscreenTimer.purge();
			fullscreenTimer = new Timer();
		}
		else
		{
			fullscreenTimer = new Timer();
		}
		mPanelTimerTimeLeft = PANEL_TIMER_DURATION;
		try {
			fullscreenTimer.schedule(new TimerTask() {
			    @SuppressLint("NewApi")
				@Override
			    public void run() {

			    	if (!mPaused)
			    	{
				        setFullscreen();
				        mPanelTimerTimeLeft -= PANEL_TIMER_INTERVAL;
				        if (mPanelTimerTimeLeft <= 0)
				        {
				        	fullscreenTimer.cancel();
				        }
			    	}
			    }
			}, PANEL_TIMER_INTERVAL, PANEL_TIMER_INTERVAL);
		} catch (SecurityException e)
		{
			onSecurityException();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Disconnects the Games client and sends onSecurityException to Unity only on the first
	 * exception since the last reconnect or sign-in; the flag turns later exceptions into log
	 * lines only.
	 */
	private void onSecurityException()
	{
		Log.i(TAG, "Security exception " + mCouldBeDisconnected);
		
		if (!mCouldBeDisconnected)
		{
			mHelper.getApiClient().disconnect();
			UnityMessage("onSecurityException");
			mCouldBeDisconnected = true;
		}
	}
	
	/**
	 * Returns the full physical height in pixels, system bars included: getRealSize from API 17,
	 * otherwise the hidden getRawHeight method through reflection. Any failure is printed and
	 * leaves 0.
	 */
	@SuppressLint("NewApi")
	public int getScreenHeight() {
	    int y = 0;
	    try {
	        final Display display = getWindowManager().getDefaultDisplay();
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	            final Point point = new Point();
	            display.getRealSize(point);
	            y = point.y;
	        } else {
	            Method mGetRawH = Display.class.getMethod("getRawHeight");
	            y = (Integer) mGetRawH.invoke(display);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	    return y;
	}
	
	/**
	 * Written by onPause and onResume on the UI thread and read by the fullscreen timer's own
	 * thread.
	 */
	private boolean mPaused = false;
	 @Override
	 protected void onPause() {
		 Log.i(TAG, "Pause");		 
		 super.onPause();
		 mPaused = true;
	 }


	 /**
	  * Each resume restarts the 2000 ms fullscreen countdown and then runs checkSecurityException,
	  * which for a signed-in player shows a popup for a completed unclaimed quest.
	  */
	 @Override
	 protected void onResume() {
		 mPaused = false;
		 Log.i(TAG, "Resume");
		 super.onResume();
		 ensureFullscreen();
		 checkSecurityException();
	 }
	
	 /**
	  * Skips the UI post when HIDE_NAVIGATION is already in effect, so most timer ticks only read
	  * the flags. The change itself is posted to the UI thread because views may only be modified
	  * there, and exceptions other than SecurityException are dropped.
	  */
	 @SuppressLint("NewApi")
	public void setFullscreen() {
		    // KitKat is the first level with SYSTEM_UI_FLAG_IMMERSIVE_STICKY. On older levels the
		    // bars are left as they are.
		    if (mSDKVersion >= Build.VERSION_CODES.KITKAT) {
		    	if (!hasSystemUiVisibilityFlag(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION))
		    	{
	    			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
	    			    public void run(){
	    			    	try {
	    			    		Log.i(TAG, "Set full screen");
	    			    		findViewById(android.R.id.content).setSystemUiVisibility(mFullscreenFlags);
	    			    	} catch (SecurityException e)
	    					{
	    						onSecurityException();
	    					} catch (Exception e)
	    					{
	    			    	}
	    			    }
	    			});
		    	}
		    }
	}
	 	
	 protected void workaround()
	 {
		 // Instantiates an AsyncTask on this thread; the task is never executed
		new AsyncTask<Void, Void, Void>() {
			 @Override
			 protected Void doInBackground(Void... params) {
				 return null;
			 }
	    };
	 	
	 }
	 
   /**
    * Looks up a string resource by name in this package; an unknown name gives id 0, for which
    * getString throws Resources.NotFoundException to the caller.
    */
   private String getResString(String name)
   {
     Resources res = getResources();
     int id = res.getIdentifier(name, "string", "com.midavex.etherlords");
     String res_string = getString(id);
     
     Log.i(TAG, "Resource string " + name + " is '" + res_string + "'");
     
     return res_string;
   }
	
	 /**
	  * Builds the Games and Plus helper with connect-on-start turned off, so sign-in begins only
	  * through beginUserInitiatedSignIn. It then reads the launch command and billing extras,
	  * creates the billing objects, starts push callbacks, open tracking and analytics, and
	  * finally enters fullscreen.
	  */
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {	 
	    mSDKVersion = android.os.Build.VERSION.SDK_INT;
	 	super.onCreate(savedInstanceState);
	  	workaround();
	  	mHelper = new GameHelper(this, GameHelper.CLIENT_GAMES | GameHelper.CLIENT_PLUS);
	  	mHelper.enableDebugLog(true);
	  	mHelper.setConnectOnStart(false);
	  	mHelper.setup(this);
	    mGoogleApiClient = mHelper.getApiClient();
	    // Registered before any connect call, so the first connection result already reaches these
	    // callbacks.
	    registerGoogleApiClientCallbacks();
	    notificationIcon = getApplication().getResources().getIdentifier("ic_notifications", "drawable", "com.midavex.etherlords");
	    mProgressBar = new IndeterminateProgressBar(this);	    
	    Intent launchIntent = getIntent();
        // The COMMAND extra is an ordinal: absent gives 0, CMD_NONE; 1 checks billing support and
        // 2 requests a purchase, both carried out in onStart.
        mCmd = Commands.values()[launchIntent.getIntExtra("COMMAND", 0)];
        Log.w(TAG, "Cmd "+mCmd.toString());
        mParams = launchIntent.getStringExtra("PARAMS");
        Log.w(TAG, "Params " + mParams);
        mDeveloperPayload = launchIntent.getStringExtra("DEVELOPER_PAYLOAD");
        Log.w(TAG, "DeveloperPayload " + mDeveloperPayload);
        mOpenedQuestsIds = new HashSet<String>();
        mHandler = new Handler();
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        PushService.setDefaultPushCallback(this, EoUnityPlayerActivity.class, notificationIcon);
        ParseAnalytics.trackAppOpened(getIntent());
        AppsFlyerLib.sendTracking(getApplicationContext());
        AppsFlyerLib.setUseHTTPFalback(true);
        
        mEcommerce = new ECommerce(this);
        
        Log.i(TAG, "enableDebugLog!");
        
        alarms = new HashMap<String, Integer>();
        
        this.initPlayhaven();
        
        ensureFullscreen();
	 }
	
    public void initPlayhaven()
    {
    }

    public void setProgressBarVisible(boolean visibility)
    {
    	mProgressBar.SetVisibility(visibility);
    }
    
    /**
     * Writes x and y straight into the bar's pos fields with no range check here.
     */
    public void setProgressBarRelativePos(float x, float y)
    {
    	mProgressBar.pos.x = x;
    	mProgressBar.pos.y = y;
    }
    
    public void setProgressBarStyleLarge(boolean large)
    {
    	mProgressBar.useLargeIcon = large;
    }
    
    public boolean isProgressBarVisible()
    {
    	return mProgressBar.isVisible();
    }

	private static final String PARSE_PAR_CLIENTID = "clientId";
    
    /**
     * Stores one key/value pair on the current Parse installation and saves it in the background.
     * Every exception except SecurityException is only logged, so Unity learns nothing of a
     * failure.
     */
    public void setParseValue(String parameter, String str)
    {
    	try
		{
    		// An unchanged client id is not written again, which avoids a needless background
    		// save.
    		if ((parameter.equals(PARSE_PAR_CLIENTID) && str.equals(mCurrentClientId)))
    		{
    			return;
    		}
    		
    		ParseInstallation installation = ParseInstallation.getCurrentInstallation();
    		if (installation == null)
    		{
    			Log.i(TAG, "[Parse] ParseInstallation.getCurrentInstallation() is null");
    			return;
    		}
    		
    		if (installation.getInstallationId() != null)
    		{
				Log.i(TAG, "[Parse] installation " + installation.getInstallationId().hashCode());
    		}
    		
    		String objectId = installation.getObjectId();
    		// Values are written only once the installation has an object id; otherwise nothing
    		// changes and mCurrentClientId keeps its old value, so a repeat of the same call can
    		// still succeed later.
    		if (objectId != null)
    		{
    			// Unity receives the object id on every accepted write, before the save is
    			// started.
    			UnityMessage("onParseObjectId", objectId);
    			installation.put(parameter, str);
    			if (parameter.equals(PARSE_PAR_CLIENTID))
    			{
    				mCurrentClientId = str;
    			}
                
                installation.saveInBackground();
    		}
		} catch(SecurityException e)
		{
			onSecurityException();
		} catch(Exception e)
		{
			Log.i(TAG, "Exception setParseClientId " + e.getMessage());
		}
    }
	
    /**
     * The developer key comes from the APPS_FLYER_DEV_KEY string resource on every call, so a
     * missing resource throws from getResString before anything is sent.
     */
    public void TrackAppsFlyer(String evnt, String amount)
    {
    	String AppsFlyerKey = getResString("APPS_FLYER_DEV_KEY");

    	Log.i(TAG, "[AppsFlyer] track event " + evnt + " " + amount);
        AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), AppsFlyerKey, evnt, amount);	    	
    }

    /**
     * Loads accepted quests with a forced reload, keeps those whose current milestone counts this
     * event, increments the event by 1 and then hands the kept snapshot to CheckProgress. Nothing
     * happens when not signed in.
     */
    public void SubmitGoogleEvent(final String eventId) 
    {	
    if (checkSignedIn())
      {
    	try
    	{
    	    Log.i(TAG, "submiting event " + eventId.hashCode());
    		PendingResult<Quests.LoadQuestsResult> pr =
            Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_ACCEPTED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);

        ResultCallback<Quests.LoadQuestsResult> c = 
    	          new ResultCallback<Quests.LoadQuestsResult>() {
    	              public void onResult(Quests.LoadQuestsResult r) {
    	           try
    	           {
        	                	  
    	                  QuestBuffer questBuffer = r.getQuests();
    	                  List<QuestProgress> questsProgress = new ArrayList<QuestProgress>();
    	                  for (int i = 0; i < questBuffer.getCount(); ++i)
    	                  {
    	                	  Quest quest = questBuffer.get(i);
    	                	  
    	                	  // Example: with quests A and B accepted and only A's milestone tied
    	                	  // to this event, questsProgress holds just A.
    	                	  if (quest.getCurrentMilestone().getEventId().equals(eventId))
    	                	  {
    	                		  questsProgress.add(new QuestProgress(quest));
    	                	  }
    	                  }
    	                  Log.i(TAG, "[GoogleQuests] quests with event " + questsProgress.size());
    	                  questBuffer.close();

    	                  // The increment is sent after the snapshot was taken, so the progress
    	                  // values held in questsProgress are one step behind; onQuestProgress
    	                  // reports each one plus one.
    	                  Games.Events.increment(mGoogleApiClient, eventId, 1);    	                 
    	                  
    	                  CheckProgress(questsProgress);
    	  	            } catch (SecurityException e)
    	  				{
    	  					onSecurityException();        
    	  				} catch (Exception e)
    	  				{
    	  			    	e.printStackTrace();
    	  				}
    	              }
    	          };
    	          pr.setResultCallback(c);    		
    		
    	} catch (SecurityException e)
		{
			onSecurityException();        
		} catch (Exception e)
		{
	    	
		}
      }
    }
    
    /**
     * Reports only quests not yet at their target: Target 5 with Progress 3 is sent on, while
     * Progress 5 is skipped. The sign-in check runs again at this point.
     */
    public void CheckProgress(List<QuestProgress> questsProgress)
    {
        if (checkSignedIn())
        {
        	try
        	{
        		for (QuestProgress p : questsProgress)
        		{
        			if (p.Target > p.Progress)
        			{
        				onQuestProgress(p);
        			}
        		}
        	} catch(SecurityException e)
        	{
        		onSecurityException();
        	} catch(Exception e)
        	{
        		
        	}
        }
    }

    /**
     * Sends a transaction hit with shipping fixed at 0.0 only when signed in; otherwise the data
     * is dropped without any notice to the caller.
     */
    public void SendGAEcommerceTransaction
    (
            String OrderId,
            String StoreName,
            double Revenue,
            double Tax
    )
    {
        if (isSignedIn()) {
        	try
        	{
	            Log.i(TAG, "[Event] " + StoreName +": "+Revenue);
	            mEcommerce.sendDataToTrackers(
	                    new HitBuilders.TransactionBuilder()
	                            .setTransactionId( OrderId )
	                            .setAffiliation( StoreName )
	                            .setRevenue( Revenue )
	                            .setTax( Tax )
	                            .setShipping( 0.0 )
	                            .build()
	            );
        	} catch(SecurityException e)
        	{
        		onSecurityException();
        	}
        }
    }

    /**
     * The SKU is fixed as "0", and the item is tied to its transaction only through OrderId.
     */
    public void SendGAEcommerceItem
    (
            String OrderId,
            String Item,
            double Price,
            long Quantity
    )
    {
        if (isSignedIn()) {
        	try
    		{        	
	            Log.i(TAG, "[Event] "+Item+": "+Price);
	            mEcommerce.sendDataToTrackers(
	                    new HitBuilders.ItemBuilder()
	                            .setTransactionId( OrderId )
	                            .setName( Item )
	                            .setSku( "0" )
	                            .setPrice( Price )
	                            .setQuantity( Quantity )
	                            .build()
	            );
    		} catch(SecurityException e)
        	{
        		onSecurityException();
        	}
        	
        }
    }
    
    /**
     * The three SendGAEvent overloads differ only in whether label and value are set; each is
     * skipped when not signed in.
     */
    public void SendGAEvent(String Category, String Action, String Label, int Value)
    {
        if (isSignedIn()) {        	
        	try {
				{
					mEcommerce.sendDataToTrackers(
		          new HitBuilders.EventBuilder()
		                  .setCategory( Category )
		                  .setAction( Action )
		                  .setLabel( Label )
		                  .setValue( Value )
		                  .build()
		      ); 
				}
			} catch(SecurityException e)
        	{
        		onSecurityException();
        	}
        }
    }
    
    public void SendGAEvent(String Category, String Action, String Label)
    {
        if (isSignedIn()) {        	
        	try {
				{
					mEcommerce.sendDataToTrackers(
		          new HitBuilders.EventBuilder()
		                  .setCategory( Category )
		                  .setAction( Action )
		                  .setLabel( Label )
		                  .build()
		      ); 
				}
			} catch(SecurityException e)
        	{
        		onSecurityException();
        	}
        }
    }
    
    public void SendGAEvent(String Category, String Action)
    {
        if (isSignedIn()) {        	
        	try {
				{
					mEcommerce.sendDataToTrackers(
		          new HitBuilders.EventBuilder()
		                  .setCategory( Category )
		                  .setAction( Action )
		                  .build()
		      ); 
				}
			} catch(SecurityException e)
        	{
        		onSecurityException();
        	}
        }
    }
    
    /**
     * Builds the broadcast intent for DelayedNotification with the tag's cached request code, its
     * tag and the icon. The first use of a tag stores tag.hashCode() in alarms, so "daily" maps to
     * the same code on every later call.
     */
    private Intent getNotificationIntent(String tag)
    {
        Intent intent = new Intent(this, DelayedNotification.class);
        
        if (!alarms.containsKey(tag))
        {
        	alarms.put(tag, tag.hashCode());
        }
        
        intent.putExtra(DelayedNotification.ID, (int)alarms.get(tag));
        intent.putExtra(DelayedNotification.TAG, tag);
        intent.putExtra(DelayedNotification.ICON, notificationIcon);

        return intent;
    }
    
    /**
     * Rebuilds a PendingIntent with the same target class and request code that setNotification
     * uses; PendingIntent matching ignores extras, so this finds and cancels the alarm set for the
     * tag. An unknown tag only registers its code and cancels nothing.
     */
    public void cancelNotification(String tag)
    {
    	    	
        Intent intent = getNotificationIntent(tag);
    	
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
            intent.getIntExtra(DelayedNotification.ID, 0), 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmMgr.cancel(pendingIntent);
    }
    
    /**
     * Schedules a broadcast to DelayedNotification at wall-clock time millis since the epoch; RTC
     * does not wake the device, so a sleeping device delivers it when it next wakes. Because the
     * tag's request code and FLAG_UPDATE_CURRENT are reused, setting the same tag again replaces
     * the earlier text and time.
     */
    public void setNotification(String tag, String etext, long millis)
    {
        Intent intent = getNotificationIntent(tag);

        // Every notification carries this fixed title; only the text varies per call.
        String etitle = "Etherlords";
        
        intent.putExtra(DelayedNotification.TITLE, etitle);
        intent.putExtra(DelayedNotification.TEXT, etext);
        
    	AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
    	PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 
            intent.getIntExtra(DelayedNotification.ID, 0), 
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
    	alarmMgr.set(AlarmManager.RTC, millis, pendingIntent);
    }
	 
	 /**
	  * Order matters: onCreate maps the COMMAND extra to a constant by its position in this list.
	  */
	 enum Commands {CMD_NONE, CMD_CHECK_BILLING_SUPPORTED, CMD_REQUEST_PURCHASE};

	/**
	 * Starts the helper, subscribes the purchase observer, and runs the launch command once.
	 */
	@Override
	 protected void onStart() {
	  	super.onStart();
	  	
	  	mHelper.onStart(this);
        // Subscribed here and unsubscribed in onStop, so billing responses reach the observer only
        // while the activity is started.
        ResponseHandler.register(mDungeonsPurchaseObserver);
	  	
	 	switch (mCmd) {
	 		case CMD_CHECK_BILLING_SUPPORTED:
	 				mBillingService.checkBillingSupported();
	 			break;
	 		case CMD_REQUEST_PURCHASE:
 				mBillingService.requestPurchase(mParams, mDeveloperPayload);
 			break;
			default:
			break;
	 	}
	 	// Reset so that later onStart calls, after the activity returns from the background, do
	 	// not repeat the billing command.
	 	mCmd = Commands.CMD_NONE;
	}

	@Override
	 protected void onStop() {
	 	super.onStop();
	 	mHelper.onStop();
	    ResponseHandler.unregister(mDungeonsPurchaseObserver);
	}
	 
	 @Override
	 protected void onDestroy() {
		 // Unbinds billing and stops the fullscreen timer so no tick runs after the activity is
		 // gone.
		 super.onDestroy();
		 mBillingService.unbind();
		 if (fullscreenTimer != null)
			 fullscreenTimer.cancel();
	 }
	 
	 @Override
	 public void onBackPressed() {
		 super.onBackPressed();
	 }
	
	/**
	 * Clears dataReady so isSignedIn turns false, marks the failure for signInFailed and tells
	 * Unity through OnSignInFailed.
	 */
	@Override
	public void onSignInFailed()
	{
		Log.e(TAG, "auto sign in failed");
		dataReady = false;
		failed = true;
		UnityMessage("OnSignInFailed");
	}
	
	/**
	 * Signs out on the UI thread and clears dataReady; player_data keeps its old values, but
	 * isSignedIn already reports false.
	 */
	protected void signOut()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		    public void run(){
		    	try 
				{
		    		mHelper.signOut();
					dataReady = false;
					Log.i(TAG, "signed out");
				} catch (SecurityException e)
				{
					onSecurityException();
				} catch (Exception e)
				{
					
				}
		    }
		});
	}
	
	/**
	 * Compares the installed versionCode of a package against a minimum: 6110000 against 6111000
	 * gives false, 6111000 or more gives true. A package that is not installed also gives false
	 * after printing the exception.
	 */
	boolean isGoodVersion(String _package, int minVersion)
	{
		boolean good = false;
		try 
		{
	   		   int v = getPackageManager().getPackageInfo(_package, 0).versionCode;
	      	   Log.i(TAG, "[GoogleApi] " + _package + " version " + v);
	       	   good = v >= minVersion;
	       	   if (!good)
	       	   {
	       		Log.i(TAG, "[GoogleApi] " + _package + " requires at least " + minVersion);
	       	   }
       	} catch (PackageManager.NameNotFoundException e) 
       	{		
       			e.printStackTrace();
       	}
    	return good;
	}
	
	/**
	 * Checks only the Play services package, against MINIMUM_SERVICES_VERSION.
	 */
	private boolean checkVersions()
	{
		if (!isGoodVersion("com.google.android.gms", MINIMUM_SERVICES_VERSION)) 
	    {
			return false;
	    }
		
		return true;
	}
	
	/**
	 * True when the named package is installed with a versionCode of at least 1; an absent package
	 * gives false.
	 */
	public boolean isFacebookClientInstalled()
	{
		return isGoodVersion("com.facebook.katana", 1);
	}
	 /**
	  * Clears the failure flag, refuses early through onSignInFailed when Play services is too
	  * old, and otherwise starts the helper's sign-in on the UI thread. A non-security exception
	  * there sends SignInFailed to Unity, not OnSignInFailed.
	  */
	 protected void beginUserInitiatedSignIn() 
	 {
		 failed = false;
		
		Log.i(TAG, "[Login] beginUserInitiatedSignIn");
	   	if (!checkVersions())
	   	{
		   	onSignInFailed();
		   	return;
	   	}
	   	
		Log.i(TAG, "[Login] beginUserInitiatedSignIn");
	   	  
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		    public void run(){
		    	Log.w(TAG, "signing in on UIThread");
		    	try
				{
					mHelper.beginUserInitiatedSignIn();
				} catch (SecurityException e)
				{
					onSecurityException();
				} catch (Exception e)
				{
					e.printStackTrace();
					UnityMessage("SignInFailed");
				}
		    }
		});		
	}
	
	/**
	 * Tracks the client's connection state and, when a failure can be resolved, opens the
	 * resolution screen whose result is handled under REQUEST_CODE_RESOLVE_ERR in
	 * onActivityResult.
	 */
	private void registerGoogleApiClientCallbacks()
	{
	    mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks()
	    {
			@Override
			public void onConnectionSuspended(int cause) {
				Log.i(TAG, "GoogleApiClient: connection suspended");
				mGoogleApiClientConnected = false;
			}			
			@Override
			public void onConnected(Bundle connectionHint) {
				Log.i(TAG, "GoogleApiClient: connected");						
				mGoogleApiClientConnected = true;
				mGoogleApiClientForceConnection = false;
			}
		});
															    			
		mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener()
		{
			@Override
			public void onConnectionFailed(final ConnectionResult result) {
				Log.i(TAG, "GoogleApiClient: connection failed (" + result.getErrorCode() + ") " + result.toString());
				
			    // The resolution screen must be started from an activity on the UI thread, so it
			    // is posted there with this activity as host.
			    if (result.hasResolution())
			    {	
			        UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
		    		    public void run(){
			        	try {
				        	result.startResolutionForResult(EoUnityPlayerActivity.this, REQUEST_CODE_RESOLVE_ERR);
				        } catch (IntentSender.SendIntentException e) 
				        {
				            // When the resolution intent cannot be sent, a plain reconnect is
				            // tried instead.
				            mGoogleApiClient.connect();
				        }
		    		    }
			    });
			    }
			    mGoogleApiClientConnected = false;
			}
		});
	}
	
	/**
	 * Set by the callbacks registered in registerGoogleApiClientCallbacks; ConnectGoogleApiClient
	 * raises mGoogleApiClientForceConnection and onConnected lowers it.
	 */
	private boolean mGoogleApiClientConnected = false;
	private boolean mGoogleApiClientForceConnection = false;
	
	/**
	 * Rearms onSecurityException by clearing mCouldBeDisconnected, then asks for an asynchronous
	 * connect, so the client may not be connected when this returns.
	 */
	public void ConnectGoogleApiClient()
	{
		mCouldBeDisconnected = false;
		mGoogleApiClient.connect();
		mGoogleApiClientForceConnection = true;
	}
	
	/**
	 * Captures name, id and icon URI before setting dataReady, so isSignedIn is already true when
	 * Unity handles OnSignInSucceed. Registering this activity as quest listener lets
	 * onQuestCompleted fire while signed in.
	 */
	@Override
	public void onSignInSucceeded()
	{
		failed = false;		
		player_data = new String[4];
		
		Player p = Games.Players.getCurrentPlayer(mGoogleApiClient);
		player_data[0] = p.getDisplayName();
		
		player_data[1] = p.getPlayerId();

		if (p.hasIconImage())
		{
			player_data[2] = p.getIconImageUri().toString();
		}
		else
		{
			player_data[2] = null; 
		}
		dataReady = true;
		Log.e(TAG, "Huge succes! Name: " + player_data[0] + "; Id " + player_data[1] + "; Uri " + player_data[2]);
		
        Games.Quests.registerQuestUpdateListener(mGoogleApiClient, this);
		
		UnityMessage("OnSignInSucceed");
		mCouldBeDisconnected = false;
	}
	
	/**
	 * Sends to mCallbackObjectName only when both it and the message are non-null; otherwise the
	 * call is logged and dropped.
	 */
	void UnityMessage(String method, String message)
	{
		Log.i(TAG, "[UnitySendMessage] to " + method);
		if (message != null && mCallbackObjectName != null)
		{
			Log.i(TAG, "[UnitySendMessage] message is not null");
			UnityPlayer.UnitySendMessage(mCallbackObjectName, method, message); 
		}
		else
		{
			Log.i(TAG, "[UnitySendMessage] message is null");
		}
	}
	
	/**
	 * Passes an empty string instead of null so the message still passes the null check in the
	 * two-argument form.
	 */
	void UnityMessage(String method)
	{
		UnityMessage(method, "");
	}
	
	/**
	 * Loads completed but unclaimed quests, ending soonest first, and gives only the first of them
	 * a popup and an onQuestCompleted message per call. The sign-in check repeats when the result
	 * arrives.
	 */
	public void queryCompletedUnclaimedQuests()
	{
		if (checkSignedIn())
	      	{
	    	try
	    	{
				Log.i(TAG, "[GoogleQuests] query completed unclaimed quests");

	    	PendingResult<Quests.LoadQuestsResult> pr =
	            Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_COMPLETED_UNCLAIMED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);

	    	ResultCallback<Quests.LoadQuestsResult> c = 
	              new ResultCallback<Quests.LoadQuestsResult>() {	    			  
	                  public void onResult(Quests.LoadQuestsResult r) {
	                	  if (checkSignedIn())
	                	  {
                              QuestBuffer questBuffer = r.getQuests();
                              if (questBuffer.getCount() > 0)
                              {
  	                            Quest q = questBuffer.get(0);
	                              onQuestCompleted(q);
	                              }
                              questBuffer.close();
	                	  }
	                  }
	              };
	              pr.setResultCallback(c);    		
	    	} catch (SecurityException e)
			{
				onSecurityException();        
			} catch (Exception e)
			{
		    	
			}
	      }
	}
	
	/**
	 * Loads completed-unclaimed and open quests together and hands the result to a
	 * NewsResultCallback that has this activity as its listener.
	 */
	public void checkQuestsNews()
	{		
		if (checkSignedIn())
	      {
	    	try
	    	{
		    	PendingResult<Quests.LoadQuestsResult> pr =
		             Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_COMPLETED_UNCLAIMED, Quests.SELECT_OPEN}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);
	
		 	          pr.setResultCallback(new NewsResultCallback(this));
	    	} catch (SecurityException e)
			{
				onSecurityException();        
			} catch (Exception e)
			{
		    	
			}
	      }
	}

	/**
	 * Both conditions are needed: the helper may report a connection before onSignInSucceeded has
	 * stored player data.
	 */
	public boolean isSignedIn() 
	{	
		boolean signedin = mHelper.isSignedIn() && dataReady;
		Log.i(TAG, "isSignedIn return " + signedin);
		return signedin;
	}

	/**
	 * Fills any null slot with an empty string in place, so Unity always receives four non-null
	 * strings, even before sign-in.
	 */
	public String[] getPlayerData() 
	{
		if (player_data == null) 
		{
			player_data = new String[4];
		}
		for (int i = 0; i < 4; i++)
		{
			if (player_data[i] == null)
			{
				player_data[i] = "";
			}
		}
		return player_data;
	}
	
	public boolean signInFailed()
	{
		return failed;
	}
	
	/**
	 * Sends the unlock without waiting for or checking its result.
	 */
	public void UnlockAchievment(final String id) 
	{
		if (checkSignedIn()) {
			try {
				Games.Achievements.unlock(mGoogleApiClient, id);
			} catch (SecurityException e) {
				onSecurityException();
			} catch (Exception e) {

			}
		}
	}
	
	/**
	 * Logs the board id's hash rather than the id, then submits the score only when signed in.
	 */
	public void ReportScore(final String boardId, final int score)
	{
		Log.i(TAG, "report score " + boardId.hashCode() + " " + score);
		if (checkSignedIn()) {
			try {
				Games.Leaderboards.submitScore(mGoogleApiClient, boardId, score);
			} catch (SecurityException e) {
				onSecurityException();
			} catch (Exception e) {
				
			}
		}
	}	
	
	private boolean checkSignedIn()
	{
		return isSignedIn();
	}
	
	/**
	 * True after onSecurityException has disconnected the client and before a reconnect or new
	 * sign-in clears the flag.
	 */
	public boolean googleApiClientStatus()
	{
		return mCouldBeDisconnected;
	}
	
	/**
	 * Requests a connection and opens the achievements screen right away, without waiting for the
	 * connect or checking sign-in.
	 */
	public void ShowAchievments()
	{
		ConnectGoogleApiClient();
		
		try 
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			    public void run(){
			    	try 
					{
	    				startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_UNUSED);
					} catch (SecurityException e)
					{
						onSecurityException();
					} catch (Exception e)
					{
						
					}
			    }
			});
		} catch (SecurityException e)
		{
			onSecurityException();
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Runs the completed-unclaimed quest query and logs a SecurityException or other exception
	 * thrown synchronously by it instead of passing it on.
	 */
	public void checkSecurityException()
	{
		try
		{
			Log.i(TAG, "checkSecurityException");
			queryCompletedUnclaimedQuests();
			Log.i(TAG, "checked");
		} catch(SecurityException e)
		{
			Log.i(TAG, "checkSecurityException - security exception");
		} catch (Exception e) {
			Log.i(TAG, "checkSecurityException - exception");
		}	
	}
	
	/**
	 * Requests a connection, loads open quests, records their ids, and then opens the quest screen
	 * on the UI thread under RC_SHOW_QUEST. The stored ids let onActivityResult tell which quests
	 * were accepted while the screen was open.
	 */
	public void ShowQuests() 
	{
		ConnectGoogleApiClient();
		Log.i(TAG, "ShowQuests");
		try 
		{
	    	PendingResult<Quests.LoadQuestsResult> pr =
	        Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_OPEN}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);
	    	

	     	ResultCallback<Quests.LoadQuestsResult> c = 
	              new ResultCallback<Quests.LoadQuestsResult>() {
	                  public void onResult(Quests.LoadQuestsResult r) {
	                	  if (checkSignedIn())
	                      {
	                	  
		                	  QuestBuffer questBuffer = r.getQuests();
  		                	  // The set is cleared first so only quests open at this load are
  		                	  // compared afterwards.
  		                	  synchronized (mOpenedQuestsIds)
		                	  {
		                		  mOpenedQuestsIds.clear();
				                  for (int i = 0; i < questBuffer.getCount(); ++i) {
				            		  String questId = questBuffer.get(i).getQuestId();
				            		  mOpenedQuestsIds.add(questId);
				                  }
				                  // Remember the open quests so onActivityResult can
				                  // check which of them changed state
		                	  }
			                  questBuffer.close();
			                  
		                  
			                  UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			        		    public void run(){
			        		    	if (checkSignedIn())
			        		    	{
			        		    		try
			        		    		{
				    		                  // The screen lists quests in every state, while only
				    		                  // the open ones were recorded above.
				    		                  Intent intent = Games.Quests.getQuestsIntent(mGoogleApiClient, new int[] { Quests.SELECT_ACCEPTED, Quests.SELECT_COMPLETED, Quests.SELECT_OPEN, Quests.SELECT_UPCOMING, Quests.SELECT_COMPLETED_UNCLAIMED, Quests.SELECT_RECENTLY_FAILED, Quests.SELECT_FAILED });
				    		                  startActivityForResult(intent, RC_SHOW_QUEST);	    		    			
			        		    		} catch (SecurityException e)
				            			{
				            				onSecurityException();        
				            			} catch (Exception e)
				            			{
				            		    	
				            			}
			        		    	}
			        		    }
			        		});
		                	  }
	                  }
	              };
		          pr.setResultCallback(c);
		} catch (SecurityException e)
		{
			onSecurityException();
		} catch (Exception e)
		{
			
		}		
	}
	
	/**
	 * Loads the people visible to the signed-in user and sends their ids, joined by commas, to the
	 * Unity method named by callbackMethodName.
	 */
	public void LoadPeople(String callbackMethodName)
	{
		if (checkSignedIn())
	      {
			try 
			{
				mCallbackMethodName = callbackMethodName;
				PendingResult<People.LoadPeopleResult> result = Plus.PeopleApi.load(mGoogleApiClient, "me");
				result.setResultCallback(new ResultCallback<People.LoadPeopleResult>()	{
					@Override
					public void onResult(People.LoadPeopleResult loadPeopleResult) 
					{
						String res = "";
						if (loadPeopleResult.getStatus().getStatusCode() == CommonStatusCodes.SUCCESS) 
						{
							PersonBuffer personBuffer = loadPeopleResult.getPersonBuffer();
							try {
								Set<String> people = new HashSet<String>();
								int count = personBuffer.getCount();
								Log.i(TAG, "friends count " + count);
								for (int i = 0; i < count; i++) 
								{
									Person p = personBuffer.get(i);
									// The signed-in player's own id is left out of the list.
									if (!p.getId().equals(player_data[1]))
									{
										people.add(p.getId());		
										Log.i(TAG, "friend " + p.getId());
									}
								}								
								// Joins without a trailing delimiter: ids a and b give "a,b" or
								// "b,a", since HashSet order is unspecified, and duplicate ids
								// appear once.
								boolean first = true;
								for (String person : people)
								{
									res += (first ? "" : LIST_DELIMITER) + person;
									first = false;
								}
							} finally {
								personBuffer.close();
							}
	
						} else {
							Log.e("TEST", "Error requesting visible circles: "+ loadPeopleResult.getStatus());
						}
						// Sent even on a failed status, with an empty string as the list.
						UnityMessage(mCallbackMethodName, res);
					}
				});
			} catch (SecurityException e)
			{
				onSecurityException();
			} catch (Exception e)
			{
				
			}
	    }
	}
	
	public void setUnityCallbackObjectName(String callbackObjectName)
	{
		mCallbackObjectName = callbackObjectName;
	}
	
	/**
	 * Like ShowAchievments, connects and opens the screen at once without a sign-in check.
	 */
	public void ShowLeaderboards()
	{
		ConnectGoogleApiClient();
		try 
		{
			UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			    public void run(){
			    	try
					{
			    	startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGoogleApiClient), RC_UNUSED);
					}
					catch (SecurityException e)
					{
						onSecurityException();
					} catch (Exception e)
					{
						
					}
			    }
			});
		} catch (SecurityException e)
		{
			onSecurityException();
		} catch (Exception e)
		{
			
		}
	}
	
	/**
	 * Opens a single leaderboard, unlike ShowLeaderboards only when signed in and without a
	 * connect request.
	 */
	public void ShowScore(final String boardId)
	{
		if (checkSignedIn())
	      {
	    	try
			{
		    	UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
				    public void run(){
				    	try
						{
				    		startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, boardId), RC_UNUSED);
						}
						catch (SecurityException e)
						{
							onSecurityException();
						} catch (Exception e)
						{
							
						}
				    }
				});
			} catch (SecurityException e)
			{
				onSecurityException();
			} catch (Exception e)
			{
				
			}
	      }
	}
	
	
	/**
	 * Passes the result to the superclass and the helper first, then handles this class's own
	 * request codes.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
		catch (SecurityException e)
		{
			onSecurityException();
		}
		catch (Exception e)
	    {
			Log.i(TAG, "Got an exception from superclass");
			e.printStackTrace();
        }
        
		// Each handler has its own try, so a failure in the superclass still lets the helper
		// process sign-in results.
		try
		{
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
		catch (SecurityException e)
		{
			onSecurityException();
		}
		catch (Exception e)
	    {
			Log.i(TAG, "Got an exception from mhelper");
			e.printStackTrace();
	    }
        
        switch (requestCode)
        {
         case RC_SHOW_QUEST:
          try
          {
          // After the quest UI closes, show the state-changed popup for
          // quests that were open before and are accepted now.
          final Set<String> quests;
          // Copied under the lock so the async callback below reads a stable snapshot while
          // ShowQuests may refill the set.
          synchronized (mOpenedQuestsIds)
          {
        	  quests = new HashSet<String>(mOpenedQuestsIds);
          }
          PendingResult<Quests.LoadQuestsResult> pr =
            Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_ACCEPTED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, true);

          pr.setResultCallback(new ResultCallback<Quests.LoadQuestsResult>() {
                  public void onResult(Quests.LoadQuestsResult r) {
	                  try
	              	{
        		      QuestBuffer questBuffer = r.getQuests();
        		      for (int i = 0; i < questBuffer.getCount(); ++i) {
                                String questId = questBuffer.get(i).getQuestId();
                                // Only quests that were open before the screen and are accepted
                                // now get a state-changed popup.
                                if (quests.contains(questId)) {
                                        Games.Quests.showStateChangedPopup(mGoogleApiClient, questId);
                                }
                        }

                        // A news check follows, so Unity learns whether anything is new once the
                        // quest screen has closed.
                        checkQuestsNews();
                      questBuffer.close();
	              	} catch (SecurityException e)
	    			{
	    				onSecurityException();        
	    			} catch (Exception e)
	    			{
	    		    	
	    			}   
                  }
          });
          } catch (SecurityException e)
          {
  			onSecurityException();        
          } catch (Exception e)
          {
    	    	Log.i(TAG, "Got an exception from RC_SHOW_QUEST");
    	    	e.printStackTrace();
          }
          break;
        
        case REQUEST_CODE_RESOLVE_ERR:
        	try
        	{
        		Log.i(TAG, "[onActivityResult] REQUEST_CODE_RESOLVE_ERR");
        		// A successful resolution is followed by a new connect; any other result is
        		// reported to Unity as a connection failure.
        		if (resultCode == RESULT_OK) {
                    mGoogleApiClient.connect();
                    Log.i(TAG, "[onActivityResult] Connect");
            	} else {
        	    		UnityMessage("GoogleClientApiConnectionFailed");
            	}
        	} catch(SecurityException e)
			{
				onSecurityException();
			} catch (Exception e)
			{
		    	Log.i(TAG, "Got an exception from RC_SHOW_QUEST");
		    	e.printStackTrace();
			}
        	
        	return;
        }
        
	}
	
	/**
	 * Only logs; recovery from failures is handled by the listener registered on the API client.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		Log.i(TAG, "onConnectionFailed " + result.toString());
	}
	
	/**
	 * Receives billing responses while the activity is started and passes purchase data to Unity.
	 * A purchase state change, a user cancel and any other failed response each close this
	 * activity with finish.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {

	        public DungeonsPurchaseObserver(Handler handler) {
	            super(EoUnityPlayerActivity.this, handler);
	        }

	        @Override
	        public void onBillingSupported(boolean supported) {
	            Log.d(TAG, "Billing supported = " + supported);
	        }

	        @Override
	        public void onPurchaseStateChange(String signedData, String signature) 
	        {
	        	// The result is a JSON object with signed_data and signature fields; a
	        	// JSONException only logs and sends whatever was added so far.
	        	JSONObject json = new JSONObject();
	        	try {
	        	json.put("signed_data", signedData);
	        	json.put("signature", signature);
	        	} catch (JSONException e)
	        	{
	        		Log.e(TAG, "JSON Exeption");
	        	}
	            String result = json.toString();
	            UnityMessage("_onReceiveGooglePlayReceipt", result);
	            Log.d(TAG, "Data sended to Unity");
	            finish();
	        }

	        @Override
	        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) 
	        {
	            Log.d(TAG, request.mProductId + ": " + responseCode);
	            // RESULT_OK keeps the activity open, since the purchase data arrives later through
	            // onPurchaseStateChange.
	            if (responseCode == Consts.ResponseCode.RESULT_OK) 
	            {
	            	Log.i(TAG, "purchase was successfully sent to server");
	            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
	            {
	            	finish();
	            	Log.i(TAG, "user canceled purchase");
	            } else 
	            {
	            	finish();
	            	Log.i(TAG, "purchase failed");
	            }
	        }

	        @Override
	        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	                Consts.ResponseCode responseCode) {
	            if (responseCode == Consts.ResponseCode.RESULT_OK) {
	                Log.d(TAG, "completed RestoreTransactions request");
	            } else {
	                Log.d(TAG, "RestoreTransactions error: " + responseCode);
	            }
	        }
	    }

	/**
	 * Shows a state-changed popup for the completed quest and sends its id to Unity; a null quest
	 * is ignored.
	 */
	@Override
	public void onQuestCompleted(Quest quest) {
		if (quest != null)
		{
			try
			{
				Games.Quests.showStateChangedPopup(mGoogleApiClient, quest.getQuestId());
				UnityMessage("onQuestCompleted", quest.getQuestId());
			} catch (SecurityException e)
			{
				onSecurityException();        
			} catch (Exception e)
			{
		    	
			}				
		}
	}
	/**
	 * Converts the flag to "1" or "0" for onQuestNews, since Unity messages carry strings.
	 */
	@Override
	public void OnNews(boolean somethingNew)
	{
		UnityMessage("onQuestNews", somethingNew ? "1" : "0");
	}


	/**
	 * Loads completed-unclaimed quests without a forced reload and claims the current milestone of
	 * the one with this id. Before the match, only the first non-matching quest gets a completion
	 * popup: with [X, Y, Z] and Z claimed, X gets a popup, Y nothing, Z is claimed. onQuestClaimed
	 * is sent even when no quest matched.
	 */
	public void claimQuest(final String questId)
	{
		if (checkSignedIn())
	      {
			try
			{
	    	PendingResult<Quests.LoadQuestsResult> pr =
	             Games.Quests.load(mGoogleApiClient, new int[] {Quests.SELECT_COMPLETED_UNCLAIMED}, Quests.SORT_ORDER_ENDING_SOON_FIRST, false);

	         ResultCallback<Quests.LoadQuestsResult> c = 
	              new ResultCallback<Quests.LoadQuestsResult>() {
	                  public void onResult(Quests.LoadQuestsResult r) 
	                  {
                      QuestBuffer questBuffer = r.getQuests();
                      boolean completionNotificated = false;
                      for (int i = 0; i < questBuffer.getCount(); ++i) 
                      {
                              Quest quest = questBuffer.get(i);
                              if (quest.getQuestId().equals(questId)) {
                                      Games.Quests.claim(mGoogleApiClient, quest.getQuestId(),
                                              quest.getCurrentMilestone().getMilestoneId());
                                      break;
                              }
                              else if (!completionNotificated)
                              {
                            	  completionNotificated = true;
                            	  onQuestCompleted(quest);
                              }
                      }
                      questBuffer.close();
                      UnityMessage("onQuestClaimed", questId);
	                  }
	              };
	              pr.setResultCallback(c);
			} catch (SecurityException e)
			{
				onSecurityException();        
			} catch (Exception e)
			{
		    	
			}
	      }
	}
	
	
	/**
	 * Sends questId, progress and target as JSON to onQuestProgress, with progress raised by one
	 * to include the event just submitted: a snapshot of 3 of 5 becomes progress 4, target 5.
	 */
	public void onQuestProgress(QuestProgress quest)
	{
		Log.i(TAG, "[GoogleQuests] on quest progress");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("questId", quest.QuestId);
        params.put("progress", quest.Progress + 1L);
        params.put("target", quest.Target);
        
        UnityMessage("onQuestProgress", new JSONObject(params).toString());
	}
}
