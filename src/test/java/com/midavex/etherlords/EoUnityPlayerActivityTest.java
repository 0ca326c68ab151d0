/*
 * Robolectric tests that drive EoUnityPlayerActivity through a HostExample, one calls-file line
 * per step, and check the effects through ShadowLog messages under each service's tag, the
 * activity's views, the shadow NotificationManager and AlarmManager, and the screens HostExample
 * records. The activity launches at the first call that needs it, so steps such as install can run
 * before launch. Many assertions match exact log text, so a change in wording breaks them.
 * restoreDefaults resets the process-wide values that tests change.
 */
package com.midavex.etherlords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.midavex.etherlords.notifications.DelayedNotification;
import com.parse.ParseInstallation;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class EoUnityPlayerActivityTest {
	/**
	 * JUnit makes a new test object for each test method, so each test gets its own host and
	 * activity.
	 */
	private final HostExample host = new HostExample();

	/**
	 * Joins every message under the tag, in log order, with newlines; an empty string means
	 * nothing was logged. Tests use contains or endsWith because earlier steps may have logged
	 * more.
	 */
	static String log(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.joining("\n"));
	}

	/**
	 * Installs the Play services package with version code 6111000 before signing in;
	 * signInFailsWithoutRecentPlayServices shows sign-in failing without it or with 6110999. The
	 * callback object is set first so the result reaches Unity.
	 */
	private void signIn() throws Exception {
		host.line("install com.google.android.gms 6111000");
		host.line("setUnityCallbackObjectName Game");
		host.line("beginUserInitiatedSignIn");
	}

	/** Points the Play Games stand-in at other data for the activity that the test launches. */
	private static void playGamesData(String json) throws Exception {
		// The property names a temp file holding the JSON, and it must be set before the host that
		// should see the data launches its activity.
		Path data = Files.createTempFile("playgames", ".json");
		Files.writeString(data, json);
		System.setProperty("playgames.data", data.toString());
	}

	@After
	public void restoreDefaults() {
		System.clearProperty("playgames.data");
		DelayedNotification.Vibrate = 0;
	}

	@Test
	public void applicationStartInitialisesParseAppsFlyerAndAdWords() {
		// Read first so the saved-installation line can be matched with the real object id; no
		// host call is made, so these lines come from application start alone.
		String objectId = ParseInstallation.getCurrentInstallation().getObjectId();
		assertTrue(log("Parse").contains("initialize parse-app-key parse-client-key"));
		assertTrue(log("Parse").contains("default ACL public read true, current user access true"));
		assertTrue(log("Parse").contains("installation " + objectId + " saved"));
		assertTrue(log("AppsFlyer").contains("key set apps-flyer-dev-key"));
		assertTrue(log("AdWords").contains("conversion 0000000000 conversion-label 0.00 repeatable false"));
	}

	@Test
	public void activityStartAddsOverlayAndGoesFullScreen() throws Exception {
		// host.activity() launches the activity; the overlay must be the content view's last
		// child, which draws above the others.
		ViewGroup content = host.activity().findViewById(android.R.id.content);
		assertTrue(content.getChildAt(content.getChildCount() - 1) == host.activity.mProgressBar.layout);
		int fullScreen = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		// Masking with the three flags makes the check ignore any other visibility bits.
		assertEquals(fullScreen, content.getSystemUiVisibility() & fullScreen);
		assertTrue(log("Parse").contains("default push callback " + EoUnityPlayerActivity.class.getName()));
		assertTrue(log("Parse").contains("app opened"));
		assertTrue(log("AppsFlyer").contains("tracking sent with key apps-flyer-dev-key"));
		assertTrue(log(EoUnityPlayerActivity.TAG).contains("checkSecurityException"));
	}

	@Test
	public void unityMessagesGoToTheCallbackObjectOnlyOnceItIsSet() throws Exception {
		// Messages sent before the callback object is set are dropped, not queued: setting it
		// later does not replay the level 1 message, as the single expected line shows.
		host.line("setParseValue level 1");
		assertEquals("", log("Unity"));
		host.line("setUnityCallbackObjectName Game");
		host.line("setParseValue level 2");
		assertEquals("Game.onParseObjectId(" + ParseInstallation.getCurrentInstallation().getObjectId() + ")", log("Unity"));
	}

	@Test
	public void parseValuesAreSavedOnTheInstallationButTheSameClientIdOnce() throws Exception {
		host.line("setUnityCallbackObjectName Game");
		host.line("setParseValue clientId player-1");
		host.line("setParseValue clientId player-1");
		host.line("setParseValue level 3");
		assertTrue(log("Parse").endsWith("saved for parse-app-key {clientId=player-1, level=3}"));
		assertEquals(2, ShadowLog.getLogsForTag("Unity").size());
	}

	@Test
	public void appsFlyerEventsGoWithTheKey() throws Exception {
		host.line("TrackAppsFlyer purchase 1.99");
		assertTrue(log("AppsFlyer").contains("event purchase 1.99 sent with key apps-flyer-dev-key"));
	}

	@Test
	public void spinnerShowsAtTheRelativePositionAndHides() throws Exception {
		host.line("setProgressBarStyleLarge true");
		host.line("setProgressBarRelativePos 0.25 0.75");
		host.line("setProgressBarVisible true");
		assertEquals(true, host.line("isProgressBarVisible"));
		ViewGroup overlay = host.activity.mProgressBar.layout;
		ProgressBar spinner = (ProgressBar) overlay.getChildAt(0);
		Point screen = new Point();
		host.activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
		assertEquals((int) (screen.x * 0.25f - screen.x / 2), (int) spinner.getTranslationX());
		assertEquals((int) (screen.y * 0.75f - screen.y / 2), (int) spinner.getTranslationY());
		host.line("setProgressBarVisible false");
		assertEquals(false, host.line("isProgressBarVisible"));
		assertEquals(0, overlay.getChildCount());
	}

	@Test
	public void notificationIsPostedWhenItsTimeComes() throws Exception {
		// A vibrate of 300 shows up as the pattern {0, 300}: no delay, then 300 ms on.
		DelayedNotification.Vibrate = 300;
		// Due 100 ms from now, so nothing is posted until wait 200 lets the time pass and
		// HostExample fires the alarm.
		host.line("setNotification daily \"Come back\" " + (System.currentTimeMillis() + 100));
		NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
		assertEquals(0, shadowOf(notifications).size());
		host.line("wait 200");
		Notification posted = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Etherlords", shadowOf(posted).getContentTitle());
		assertEquals("Come back", shadowOf(posted).getContentText());
		assertEquals(R.drawable.ic_notifications, posted.icon);
		assertArrayEquals(new long[]{0, 300}, posted.vibrate);
	}

	@Test
	public void cancelledNotificationIsNotPostedAndASecondOneReplacesTheFirst() throws Exception {
		long due = System.currentTimeMillis() + 100;
		host.line("setNotification gone text " + due);
		host.line("cancelNotification gone");
		host.line("setNotification daily first " + due);
		host.line("setNotification daily second " + due);
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms().size());
		host.line("wait 200");
		List<Notification> posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
		assertEquals(1, posted.size());
		assertEquals("second", shadowOf(posted.get(0)).getContentText());
	}

	@Test
	public void deviceChecksSeeTheFacebookAppAndTheScreen() throws Exception {
		// The answer follows whether the com.facebook.katana package is installed; getScreenHeight
		// answers the display's real height.
		assertEquals(false, host.line("isFacebookClientInstalled"));
		host.line("install com.facebook.katana 1");
		assertEquals(true, host.line("isFacebookClientInstalled"));
		Point screen = new Point();
		host.activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
		assertEquals(screen.y, host.line("getScreenHeight"));
	}

	@Test
	public void signInGivesThePlayerAndSignOutEndsIt() throws Exception {
		signIn();
		// A successful sign-in reaches Unity as exactly one OnSignInSucceed message.
		assertEquals("Game.OnSignInSucceed()", log("Unity"));
		assertEquals(true, host.line("isSignedIn"));
		assertArrayEquals(new String[] { "Player One", "g-player", "", "" }, (String[]) host.line("getPlayerData"));
		host.line("signOut");
		assertEquals(false, host.line("isSignedIn"));
	}

	@Test
	public void signInFailsWithoutRecentPlayServices() throws Exception {
		// The first attempt runs with no Play services package at all and the second with version
		// code 6110999; each failure sends its own OnSignInFailed.
		host.line("setUnityCallbackObjectName Game");
		host.line("beginUserInitiatedSignIn");
		host.line("install com.google.android.gms 6110999");
		host.line("beginUserInitiatedSignIn");
		assertEquals("Game.OnSignInFailed()\nGame.OnSignInFailed()", log("Unity"));
		assertEquals(true, host.line("signInFailed"));
		assertEquals(false, host.line("isSignedIn"));
	}

	@Test
	public void failedConnectionOpensItsResolutionWhoseResultReconnectsOrFails() throws Exception {
		playGamesData("{\"quests\": []}");
		host.line("setUnityCallbackObjectName Game");
		host.line("ConnectGoogleApiClient");
		// The failed connection opens its resolution screen; result canceled answers it with a
		// cancel, which ends in GoogleClientApiConnectionFailed.
		assertEquals("com.google.android.gms.SIGN_IN", host.screens.get(0).getAction());
		host.line("result canceled");
		assertTrue(log("Unity").endsWith("Game.GoogleClientApiConnectionFailed()"));
		host.line("ConnectGoogleApiClient");
		host.line("result ok");
		// After the ok result three screens have been opened in all, and only the cancelled
		// attempt reported a failure; split(...).length - 1 counts the occurrences.
		assertEquals(3, host.screens.size());
		assertEquals(1, log("Unity").split("GoogleClientApiConnectionFailed").length - 1);
	}

	@Test
	public void achievementsAreUnlockedOnceSignedInAndShown() throws Exception {
		// Two unlocks of the same achievement, one before and one after sign-in, leave one
		// unlocked entry.
		host.line("UnlockAchievment first-win");
		signIn();
		host.line("UnlockAchievment first-win");
		host.line("ShowAchievments");
		assertEquals(1, host.activity.mHelper.getApiClient().unlockedAchievements.size());
		assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", host.screens.get(0).getAction());
	}

	@Test
	public void bestScoreIsRecordedAndLeaderboardsShown() throws Exception {
		signIn();
		// Only the best score is kept, so 80 after 120 leaves 120; ShowScore opens a screen
		// carrying the board id as its leaderboardId extra.
		host.line("ReportScore board 120");
		host.line("ReportScore board 80");
		host.line("ShowLeaderboards");
		host.line("ShowScore board");
		assertEquals(120L, (long) host.activity.mHelper.getApiClient().bestScores.get("board"));
		assertEquals("com.google.android.gms.games.SHOW_LEADERBOARDS", host.screens.get(0).getAction());
		assertEquals("board", host.screens.get(1).getStringExtra("leaderboardId"));
	}

	@Test
	public void eventProgressesAcceptedQuestsAndCompletesThem() throws Exception {
		signIn();
		host.line("SubmitGoogleEvent e-win");
		assertTrue(log("Unity").endsWith("Game.onQuestCompleted(q-accepted)\nGame.onQuestProgress({\"questId\":\"q-accepted\",\"progress\":2,\"target\":2})"));
		String completed = log("Unity");
		host.line("SubmitGoogleEvent e-win");
		assertEquals(completed, log("Unity"));
	}

	@Test
	public void completedQuestsAreReportedUntilClaimed() throws Exception {
		signIn();
		host.line("queryCompletedUnclaimedQuests");
		assertTrue(log("Unity").endsWith("Game.onQuestCompleted(q-done)"));
		assertTrue(log("PlayGames").contains("popup: quest q-done state 4"));
		host.line("claimQuest q-done");
		assertTrue(log("Unity").endsWith("Game.onQuestClaimed(q-done)"));
		host.line("queryCompletedUnclaimedQuests");
		assertTrue(log("Unity").endsWith("Game.onQuestClaimed(q-done)"));
	}

	@Test
	public void questNewsFollowOpenAndUnclaimedQuests() throws Exception {
		signIn();
		// One news item is counted before the claim; after q-done is claimed and q-open is
		// accepted from the quests screen, the count is 0.
		host.line("checkQuestsNews");
		assertTrue(log("Unity").endsWith("Game.onQuestNews(1)"));
		host.line("claimQuest q-done");
		host.line("ShowQuests");
		assertEquals("com.google.android.gms.games.SHOW_QUESTS", host.screens.get(0).getAction());
		host.line("result ok q-open");
		assertTrue(log("PlayGames").endsWith("popup: quest q-open state 3\nquests [101, 2]: 0"));
		assertTrue(log("Unity").endsWith("Game.onQuestNews(0)"));
	}

	@Test
	public void friendsAreJoinedWithoutThePlayer() throws Exception {
		signIn();
		host.line("LoadPeople OnFriends");
		assertTrue(log("Unity").endsWith("Game.OnFriends(p-friend)"));
		playGamesData("{\"account\": {\"playerId\": \"same\", \"displayName\": \"Me\", \"personId\": \"same\"}}");
		HostExample second = new HostExample();
		second.line("install com.google.android.gms 6111000");
		second.line("setUnityCallbackObjectName Other");
		second.line("beginUserInitiatedSignIn");
		second.line("LoadPeople OnFriends");
		assertTrue(log("Unity").endsWith("Other.OnFriends()"));
	}

	@Test
	public void analyticsHitsAreSentOnlyWhileSignedIn() throws Exception {
		// Analytics calls before sign-in send nothing. Each hit lists its parameters in key order,
		// and the label and value are left out when not given, as the last three hits show.
		host.line("SendGAEvent Game Start");
		assertEquals("", log("GoogleAnalytics"));
		signIn();
		host.line("SendGAEcommerceTransaction order-1 Store 9.99 1.5");
		host.line("SendGAEcommerceItem order-1 Gems 0.99 3");
		host.line("SendGAEvent Game Start Level 7");
		host.line("SendGAEvent Game Start Level");
		host.line("SendGAEvent Game Start");
		assertEquals("hit UA-00000000-0 {&t=transaction, &ta=Store, &ti=order-1, &tr=9.99, &ts=0.0, &tt=1.5}\n"
				+ "hit UA-00000000-0 {&ic=0, &in=Gems, &ip=0.99, &iq=3, &t=item, &ti=order-1}\n"
				+ "hit UA-00000000-0 {&ea=Start, &ec=Game, &el=Level, &ev=7, &t=event}\n"
				+ "hit UA-00000000-0 {&ea=Start, &ec=Game, &el=Level, &t=event}\n"
				+ "hit UA-00000000-0 {&ea=Start, &ec=Game, &t=event}", log("GoogleAnalytics"));
	}
}
