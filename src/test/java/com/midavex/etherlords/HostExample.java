/*
 * Runs calls-file lines against a Robolectric launch of EoUnityPlayerActivity and prints what each
 * one causes: the line, started screens, finished activities, new log lines, posted notifications
 * and any returned value. line splits a line into words, handles the host's own commands itself
 * and passes the rest by reflection to the activity method with that name and argument count,
 * launching the activity first if needed. After every line, settle runs the main looper and starts
 * the app's own activities and services until nothing new happens, so a line's effects are visible
 * when line returns. EoUnityPlayerActivityTest reuses the class; its output goes nowhere unless
 * run is the entry point.
 */
package com.midavex.etherlords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.google.android.gms.games.Games;
import com.midavex.etherlords.purchase.Consts;
import com.midavex.etherlords.purchase.PurchaseStarter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host example: launches the app under Robolectric as Android does, with the Unity stand-in,
 * plays the device, and makes the game scripts' calls from a calls file (see README.md). Surefire
 * runs it only when named: mvn test -Dtest=HostExample -Dcalls=example.calls
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
	/**
	 * A word is either a double-quoted run, taken without its quotes, or a run of non-space
	 * characters, and quotes cannot be escaped: setNotification daily "Come back" 5 gives four
	 * words.
	 */
	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");
	/** The Play Store's billing service that the device binds; a test may put a paid one here before launch. */
	public MarketBillingService store;
	/**
	 * Null until activity() launches it; tests read it directly after a launch.
	 */
	public EoUnityPlayerActivity activity;
	/** The screens opened so far. */
	public final List<Intent> screens = new ArrayList<>();
	/**
	 * Extras from COMMAND, PARAMS and DEVELOPER_PAYLOAD lines count only if they come before
	 * launch, because the intent is handed over at launch.
	 */
	private final Intent launchIntent = new Intent(Intent.ACTION_MAIN);
	/**
	 * Controllers of activities still alive, so settle can take finishing ones through pause, stop
	 * and destroy.
	 */
	private final List<ActivityController<? extends Activity>> running = new ArrayList<>();
	/**
	 * Screens opened for a result, most recently collected on top; a result line answers the top
	 * one.
	 */
	private final Deque<IntentForResult> screensForResult = new ArrayDeque<>();
	/**
	 * Output is discarded until run points it at System.out, so tests print nothing.
	 */
	private PrintStream out = new PrintStream(OutputStream.nullOutputStream());
	/**
	 * Counts of log lines and notifications already printed, so each settle prints only new ones.
	 */
	private int printedLogs;
	private int printedNotifications;

	@Test
	public void run() throws Exception {
		// Reads the file named by the calls property, example.calls by default; the final
		// activity() launches the app even if no line did.
		out = System.out;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example.calls")))) {
			line(line);
		}
		activity();
		settle();
	}

	/** Runs one line of a calls file; answers what a call returns. */
	public Object line(String line) throws Exception {
		List<String> words = new ArrayList<>();
		for (Matcher m = WORD.matcher(line); m.find();) {
			// Group 1 holds quoted text and group 2 an unquoted word.
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		// Blank lines and lines whose first word starts with # are skipped without settling.
		if (words.isEmpty() || words.get(0).startsWith("#")) {
			return null;
		}
		out.println("> " + line);
		String name = words.get(0);
		List<String> args = words.subList(1, words.size());
		Object result = null;
		switch (name) {
		// Registers a package with the given name and version code, so the app sees it as
		// installed.
		case "install":
			PackageInfo info = new PackageInfo();
			info.packageName = args.get(0);
			info.versionCode = Integer.parseInt(args.get(1));
			shadowOf(app().getPackageManager()).installPackage(info);
			break;
		// The command word itself is the extra's name, stored as an int for COMMAND and as a
		// string for PARAMS and DEVELOPER_PAYLOAD.
		case "COMMAND":
			launchIntent.putExtra(name, Integer.parseInt(args.get(0)));
			break;
		case "PARAMS":
		case "DEVELOPER_PAYLOAD":
			launchIntent.putExtra(name, args.get(0));
			break;
		case "wait":
			waitFor(Long.parseLong(args.get(0)));
			break;
		case "result":
			// pop throws NoSuchElementException when no screen is waiting. An optional second word
			// is a quest id accepted before the result arrives; any first word but ok counts as
			// cancelled, and the result carries no data intent.
			IntentForResult screen = screensForResult.pop();
			if (args.size() > 1) {
				Games.Quests.accept(activity.mHelper.getApiClient(), args.get(1));
			}
			activity.onActivityResult(screen.requestCode, args.get(0).equals("ok") ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
			break;
		case "PurchaseStarter.Run":
			// The first argument is parsed as an int and the next two are passed as strings, after
			// the activity is launched if needed.
			new PurchaseStarter().Run(activity(), Integer.parseInt(args.get(0)), args.get(1), args.get(2));
			break;
		default:
			// Any other word names an activity method, which call looks up and invokes.
			result = call(name, args);
		}
		// Settling after every line, even void ones, lets work that the line queued run before the
		// next line.
		settle();
		if (result != null) {
			// String arrays print comma-joined; other results print with toString.
			out.println("= " + (result instanceof String[] ? String.join(", ", (String[]) result) : result));
		}
		return result;
	}

	/** The running game activity, launched at the first call; the work that its launch queues runs after that call. */
	public EoUnityPlayerActivity activity() throws Exception {
		if (activity == null) {
			// A store set before launch is kept; otherwise a new MarketBillingService is made.
			if (store == null) {
				store = new MarketBillingService(app());
			}
			// Bind intents with the billing action and store package resolve to this in-process
			// service, so BillingService's bindService reaches it.
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME),
					new ComponentName(Consts.MARKET_PACKAGE_NAME, MarketBillingService.class.getName()), store);
			// setup takes the activity through create, start, resume and on to visible, as a
			// normal launch does.
			ActivityController<EoUnityPlayerActivity> controller = Robolectric.buildActivity(EoUnityPlayerActivity.class, launchIntent).setup();
			running.add(controller);
			activity = controller.get();
		}
		return activity;
	}

	/**
	 * The first declared method with matching name and parameter count is used, and
	 * getDeclaredMethods returns methods in no fixed order.
	 */
	private Object call(String name, List<String> args) throws Exception {
		for (Method method : EoUnityPlayerActivity.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.size()) {
				Object[] values = new Object[args.size()];
				for (int i = 0; i < values.length; i++) {
					Class<?> type = method.getParameterTypes()[i];
					// Other parameter types are converted with their wrapper class's
					// valueOf(String): for an int parameter wrap() gives Integer, so "120" becomes
					// Integer.valueOf("120").
					values[i] = type == String.class ? args.get(i)
							: MethodType.methodType(type).wrap().returnType().getMethod("valueOf", String.class).invoke(null, args.get(i));
				}
				// Lets private activity methods be called too.
				method.setAccessible(true);
				return method.invoke(activity(), values);
			}
		}
		throw new IllegalArgumentException("no call " + name + " with " + args.size() + " arguments");
	}

	/** Lets time pass: timers and queued UI work run, and alarms due by the wall clock fire. */
	private void waitFor(long millis) throws Exception {
		// The real sleep moves the wall clock that alarms are checked against, and idleFor moves
		// Robolectric's clock for the main looper; alarms and timers each need their own.
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		AlarmManager alarms = app().getSystemService(AlarmManager.class);
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			// Every alarm due by now fires, including ones that were already due before this wait.
			if (alarm.triggerAtTime <= System.currentTimeMillis()) {
				shadowOf(alarms).fireAlarm(alarm);
			}
		}
	}

	/** Runs queued work, starts the app's activities and services that were asked for, and ends finished activities. */
	private void settle() throws Exception {
		// Passes repeat until one starts no activity or service and finishes none, since each of
		// those can queue more work.
		for (boolean busy = true; busy;) {
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			for (Intent intent; (intent = shadowOf(app()).getNextStartedActivity()) != null; busy = true) {
				out.println("[screen] " + intent + " " + intent.getExtras());
				screens.add(intent);
				// Only intents naming a component in the app's own package are launched; others
				// are only recorded in screens.
				if (ofApp(intent)) {
					running.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
				}
			}
			for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; busy = true) {
				if (ofApp(intent)) {
					// flags 0 and start id 1 are passed; this is how a startService from
					// BillingReceiver reaches BillingService.onStartCommand here.
					Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
				}
			}
			// Iterates over a copy because finished controllers are removed inside the loop.
			for (ActivityController<? extends Activity> controller : new ArrayList<>(running)) {
				if (controller.get().isFinishing()) {
					out.println("[finished] " + controller.get().getClass().getSimpleName());
					controller.pause().stop().destroy();
					running.remove(controller);
					busy = true;
				}
			}
		}
		// Only screens the game activity started for a result are collected, once the loop is
		// done.
		for (IntentForResult screen; activity != null && (screen = shadowOf(activity).getNextStartedActivityForResult()) != null;) {
			screensForResult.push(screen);
		}
		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		for (; printedLogs < logs.size(); printedLogs++) {
			out.println("[log] " + logs.get(printedLogs).tag + ": " + logs.get(printedLogs).msg);
		}
		List<Notification> posted = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
		for (; printedNotifications < posted.size(); printedNotifications++) {
			Notification notification = posted.get(printedNotifications);
			out.println("[notification] " + shadowOf(notification).getContentTitle() + ": " + shadowOf(notification).getContentText());
		}
	}

	/**
	 * True only for an explicit intent whose component is in the app's own package.
	 */
	private static boolean ofApp(Intent intent) {
		return intent.getComponent() != null && intent.getComponent().getPackageName().equals(app().getPackageName());
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
