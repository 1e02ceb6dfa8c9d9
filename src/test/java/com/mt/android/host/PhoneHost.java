/*
 * Plays the system's part around the app under Robolectric, keeping its own back stack of activity
 * controllers and acting on what the app asked for after every run of the main looper. pump is the
 * heart of it: it idles the looper, then services, activities and finished carry out started and
 * stopped services, started activities and finishing screens. It repeats until a round finds
 * nothing. Every public action ends in pump, and idle and waitUntil also advance the main clock
 * and sleep real time so the app's own threads can run. A host is created before the app starts,
 * which resets the app's statics, and shutdown ends the run so its threads do not carry into the
 * next test.
 */
package com.mt.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mt.android.contacts.StubContactsProvider;
import com.mt.android.logic.MainService;
import com.mt.android.mt.LoginActivity;
import com.mt.android.mt.MeeetApplication;
import com.mt.android.mt.MtActivity;
import com.mt.android.mt.R;
import com.mt.android.mt.StartActivity;
import com.mt.android.server.MeeetServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone's part where Robolectric does less than Android, and no more: it starts MainService
 * when the app asks for it, launches the activities the app starts (with singleTop, results and
 * finishing), keeps ActivityManager's running task and process pointing at the app, grants the
 * manifest's permissions, serves the phone's contacts from a stand-in provider, records intents
 * to other apps and hands back their answers, and idles the main looper while the app's threads
 * work. The app's server is the stand-in from stubs/, started once on loopback.
 */
public class PhoneHost {

	/**
	 * Fixed port for the local server; since the server is started only once per JVM, every host
	 * in the run shares it.
	 */
	public static final int PORT = 8686;
	private static MeeetServer server;

	/** One entry per activity on the back stack, bottom first. */
	private static class Entry {
		/**
		 * The controller owns the activity's lifecycle; caller and requestCode say where its
		 * result goes, with a requestCode of -1 meaning no result is wanted.
		 */
		ActivityController<? extends Activity> controller;
		/**
		 * Null for the launcher start, in which case no result is delivered.
		 */
		Activity caller;
		int requestCode;
	}

	/** An intent to another app (SMS, dialer, browser, camera, crop, gallery). */
	public static class External {
		/**
		 * Recorded instead of started; the caller and requestCode let answer deliver the other
		 * app's result later.
		 */
		public final Intent intent;
		public final Activity caller;
		public final int requestCode;

		External(Intent intent, Activity caller, int requestCode) {
			this.intent = intent;
			this.caller = caller;
			this.requestCode = requestCode;
		}
	}

	private final Application app;
	/**
	 * The last element is the front screen; every push or pop is followed by updateTasks.
	 */
	private final List<Entry> stack = new ArrayList<Entry>();
	/**
	 * First in, first out: nextExternal hands out the oldest.
	 */
	private final List<External> externals = new ArrayList<External>();
	/**
	 * Null until the app first starts MainService, and null again after it is stopped or the host
	 * shuts down, so a later start builds a fresh service.
	 */
	private ServiceController<MainService> service;
	/**
	 * Read by updateTasks for the process importance, and by finished, which resumes the new front
	 * screen only while this is true.
	 */
	private boolean foreground = true;

	public PhoneHost() {
		// Done before anything else, so statics left by an earlier test in the same JVM cannot
		// leak in, even if that test skipped shutdown.
		resetProcess();
		app = RuntimeEnvironment.getApplication();
		server();
		try {
			PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			// Every permission the manifest requests is granted up front, so the app's permission
			// checks pass as on an installed phone.
			shadowOf(app).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		// Registered under the real authorities, so the app's content resolver queries for
		// contacts and media reach these providers.
		Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
		Robolectric.setupContentProvider(com.mt.android.media.StubMediaProvider.class, android.provider.MediaStore.AUTHORITY);
		// Publishes an empty task list and a foreground process before the first activity exists.
		updateTasks();
		// Must run before the first activity is started, or the intents recorded until then would
		// not be copied.
		parcelStartedIntents();
	}

	/** Points the app's client at a closed port; put the returned context back to end it. */
	public static Context serverDown() {
		final Context app = MeeetApplication.context;
		final Resources base = app.getResources();
		// Only server_url is answered differently; every other string passes through to the
		// original resources over the same assets, metrics and configuration.
		final Resources res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
			@Override
			public String getString(int id) {
				return id == R.string.server_url ? "http://127.0.0.1:1/" : super.getString(id);
			}
		};
		MeeetApplication.context = new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return res;
			}
		};
		// The caller restores this to MeeetApplication.context to end the outage; nothing else
		// undoes the wrapper.
		return app;
	}

	/** The stand-in server, started once for the whole run. */
	public static synchronized MeeetServer server() {
		// Synchronized, so hosts made from different threads still start one server; an
		// IOException while starting, such as a busy port, fails the run with
		// IllegalStateException.
		if (server == null) {
			try {
				server = MeeetServer.start(PORT);
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return server;
	}

	/**
	 * A new process: the app's statics start over, as they would after Android killed the app.
	 * The old service's worker thread is stopped first.
	 */
	private static void resetProcess() {
		MainService.allActivity.clear();
		// allTask is locked here as in waitServiceIdle and settled, since another thread may be
		// using it at the same moment.
		synchronized (MainService.allTask) {
			MainService.allTask.clear();
		}
		MainService.g_groupFriend.clear();
		MainService.g_regfriendMaps.clear();
		MainService.contact_list.clear();
		// Dropping the reference does not stop the thread; shutdown calls stopPoll before this for
		// that.
		MainService.msgThread = null;
		MainService.meeetData = null;
		MainService.nowpw = "";
		MainService.date = null;
		MainService.up_bc_time = null;
		MainService.updateBlogCount = null;
		MainService.g_store_cnt = 0;
		MainService.g_newmsg_cnt = 0;
		MainService.isActive = true;
		MainService.find_sel_uid = 0;
		MainService.voiceBlog_id.clear();
		MainService.voiceComment_id.clear();
		MainService.g_findCitys.clear();
		StubContactsProvider.clear();
		MeeetApplication.g_latitude = 0;
		MeeetApplication.g_longitude = 0;
		com.mt.android.mt.FindFriendTypeActivity.sel_friend = null;
		com.mt.android.mt.FindFriendTypeActivity.sel_cityid = 4;
		com.mt.android.mt.FindFriendTypeActivity.sel_citystr = "深圳";
		com.mt.android.mt.MtActivity.selectedGroupID = 0;
	}

	/** Taps the launcher icon. */
	public StartActivity launch() {
		// No caller and a requestCode of -1, so finishing the start screen delivers no result.
		return (StartActivity) start(new Intent(app, StartActivity.class), null, -1);
	}

	/** Taps the launcher icon and lets the start screen's 6 s pass. */
	public void startApp() {
		launch();
		// Six seconds of main-looper time, in 50 ms steps.
		idle(6000);
	}

	/** Lets time pass until the service has no task left. */
	public void waitServiceIdle() {
		// Checked under the same lock the other uses of allTask take.
		waitUntil("the service idle", new Callable<Boolean>() {
			public Boolean call() {
				synchronized (MainService.allTask) {
					return MainService.allTask.isEmpty();
				}
			}
		});
	}

	/** Starts an activity of the app as if another app asked for it. */
	public Activity start(Intent intent, Activity caller, int requestCode) {
		Class<? extends Activity> cls = activityClass(intent);
		// A singleTask activity already on the stack is brought forward instead of getting a
		// second entry.
		if (toFront(cls, intent)) {
			return top();
		}
		Entry top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// For example, when MtActivity is in front and declared singleTop and the app starts
		// MtActivity again, the running one gets onNewIntent and nothing is pushed.
		if (top != null && top.controller.get().getClass() == cls && singleTop(cls)) {
			top.controller.newIntent(intent);
			return top.controller.get();
		}
		if (top != null) {
			// Android's order: the old front pauses, the new one is created and resumed, and only
			// then is the old one stopped.
			top.controller.pause();
		}
		Entry e = new Entry();
		e.caller = caller;
		e.requestCode = requestCode;
		e.controller = Robolectric.buildActivity(cls, intent);
		stack.add(e);
		// Published before setup, so the new activity is already the task's top activity during
		// its own onCreate and onResume.
		updateTasks();
		// setup takes the activity through create, start and resume and makes it visible.
		e.controller.setup();
		if (top != null) {
			top.controller.stop();
		}
		return e.controller.get();
	}

	/** The activity in front, or null when none is left. */
	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T top(Class<T> cls) {
		// Fails with both class names rather than returning null or the wrong screen.
		Activity a = top();
		if (a == null || !cls.isInstance(a)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " in front, found "
					+ (a == null ? "none" : a.getClass().getSimpleName()));
		}
		return (T) a;
	}

	/** The next intent the app sent to another app, or null. */
	public External nextExternal() {
		// Pumping first records intents sent by work that was still due on the main looper.
		pump();
		return externals.isEmpty() ? null : externals.remove(0);
	}

	/** The other app's answer to an intent it was started with for a result. */
	public void answer(External ext, int resultCode, Intent data) {
		// Goes straight to the caller's onActivityResult, whether or not the caller is in front.
		shadowOf(ext.caller).callOnActivityResult(ext.requestCode, resultCode, data);
		pump();
	}

	/** The Back key. */
	public void back() {
		Activity a = top();
		// Only onBackPressed is called, so key handling in onKeyDown is skipped; backKey goes
		// through key dispatch instead. When the screen finishes, the following pump pops it and
		// resumes the one below.
		a.onBackPressed();
		pump();
	}

	/** A tap on a view: runs its click listener. */
	public void click(View v) {
		// performClick returns false when the view has no click listener, which here fails the
		// test instead of silently doing nothing.
		if (!v.performClick()) {
			throw new AssertionError("view " + v + " has no click listener");
		}
		pump();
	}

	/** A tap on the row of a list that shows the given text. */
	public void clickRow(final android.widget.AdapterView<?> list, final String text) {
		final View[] found = new View[1];
		// Waited for, since the list may still be filling from work on other threads.
		waitUntil("a row showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				found[0] = row(list, text);
				return found[0] != null;
			}
		});
		// The position and item id are looked up from the found view, so the item click listener
		// gets the same arguments a real tap would give.
		int pos = list.getPositionForView(found[0]);
		list.performItemClick(found[0], pos, list.getItemIdAtPosition(pos));
		pump();
	}

	/** The row showing the text, the user scrolling down to it; null when no row shows it yet. */
	private View row(android.widget.AdapterView<?> list, String text) {
		// Bounded, so a list that does not move fails the wait instead of scrolling for good.
		for (int step = 0; step <= list.getCount(); step++) {
			// Each visible row's texts are gathered depth-first and matched as one joined string,
			// so the text need only appear inside one of the row's views.
			for (int i = 0; i < list.getChildCount(); i++) {
				List<String> shown = new ArrayList<String>();
				texts(list.getChildAt(i), shown);
				if (shown.toString().contains(text)) {
					return list.getChildAt(i);
				}
			}
			// Scrolls so the first row past the visible ones comes into view; at the end of the
			// list, or with nothing laid out, the search gives up.
			int next = list.getLastVisiblePosition() + 1;
			if (list.getChildCount() == 0 || next >= list.getCount()) {
				// Put back at the top, so the next try starts from the first row.
				list.setSelection(0);
				return null;
			}
			list.setSelection(next);
			// 50 ms on the main clock lets the list lay out its new children before they are read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		list.setSelection(0);
		return null;
	}

	/** The view with the id in the screen in front. */
	@SuppressWarnings("unchecked")
	public <T extends View> T view(int id) {
		// Looks only in the front screen; a missing id fails with the resource's entry name.
		View v = top().findViewById(id);
		if (v == null) {
			throw new AssertionError("no view " + top().getResources().getResourceEntryName(id));
		}
		return (T) v;
	}

	/** The Home key: the app goes to the background. */
	public void home() {
		// Cleared before updateTasks, so the process reports background importance from this point
		// on.
		foreground = false;
		updateTasks();
		// Only the front screen is paused and stopped; screens below were already stopped when
		// they were covered.
		Entry top = stack.get(stack.size() - 1);
		top.controller.pause().stop();
		pump();
	}

	/** The user comes back to the app. */
	public void resume() {
		foreground = true;
		updateTasks();
		// restart takes the front screen through onRestart and onStart before onResume, as when
		// returning from Home.
		stack.get(stack.size() - 1).controller.restart().resume();
		pump();
	}

	/** Runs what is due on the main looper and does the system's part for it. */
	public void pump() {
		// At most 50 rounds, so an app that keeps starting things cannot hang the test; after the
		// cap it returns with work possibly left.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// The non-short-circuit | runs all three every round. For example, a tap that starts a
			// screen whose onCreate starts the service takes one round to push the screen, a
			// second to start the service, and a third that finds nothing and returns.
			boolean busy = services() | activities() | finished();
			if (!busy) {
				return;
			}
		}
	}

	/** Lets time pass: the app's threads run, and the main clock moves on by ms. */
	public void idle(long ms) {
		long step = 50;
		// The clock moves in whole 50 ms steps: idle(120) runs steps at 0, 50 and 100 and so
		// advances 150 ms, while idle(0) only pumps once.
		for (long t = 0; t < ms; t += step) {
			pump();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
			// Real sleep between steps gives the app's background threads a chance to run;
			// idle(6000) sleeps about 600 ms in all.
			sleep(5);
		}
		// A last pump handles whatever the final clock step made due.
		pump();
	}

	/** Lets time pass until the condition holds (up to 30 s of real time). */
	public void waitUntil(String what, Callable<Boolean> condition) {
		// The deadline is in real time, not main-looper time.
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			pump();
			try {
				// A condition that throws an Exception counts as not yet met; an Error such as
				// AssertionError is not caught and ends the wait.
				if (condition.call()) {
					return;
				}
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for: " + what);
			}
			// Each round moves the main clock 20 ms and sleeps 10 ms of real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			sleep(10);
		}
	}

	/** Lets time pass until the screen in front shows the text. */
	public void waitForText(final String text) {
		waitUntil("a screen showing " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Also false while no screen is open, since texts needs a front screen.
				return top() != null && texts().toString().contains(text);
			}
		});
	}

	/** Lets time pass until an activity of the class is in front, and gives it. */
	public <T extends Activity> T waitFor(final Class<T> cls) {
		waitUntil(cls.getSimpleName() + " in front", new Callable<Boolean>() {
			public Boolean call() {
				// isInstance of null is false, so an empty stack simply keeps waiting.
				return cls.isInstance(top());
			}
		});
		return top(cls);
	}

	/** Stops the app as Android kills its process: the service thread ends, the statics start over. */
	public void shutdown() {
		if (service != null) {
			// Sets the service's isrun to false and gives it 250 ms of real time before the
			// controller is dropped.
			service.get().isrun = false;
			sleep(250);
			service = null;
		}
		// The screens are dropped without going through their lifecycle.
		stack.clear();
		// stopPoll must come before resetProcess, which clears the msgThread reference it reads.
		stopPoll();
		resetProcess();
	}

	private boolean services() {
		boolean busy = false;
		Intent it;
		// Drains every start the app made since the last round; any drained intent, for
		// MainService or not, makes the round busy.
		while ((it = shadowOf(app).getNextStartedService()) != null) {
			busy = true;
			if (isMainService(it) && service == null) {
				// The service is created only on its first start; later starts reuse it and only
				// get another onStartCommand.
				service = Robolectric.buildService(MainService.class, it).create();
			}
			if (service != null && isMainService(it)) {
				// Flags 0 and start id 1 on every start.
				service.startCommand(0, 1);
			}
		}
		while ((it = shadowOf(app).getNextStoppedService()) != null) {
			busy = true;
			if (isMainService(it) && service != null) {
				// Destroyed and dropped, so the next start creates a fresh instance.
				service.destroy();
				service = null;
			}
		}
		return busy;
	}

	private boolean isMainService(Intent it) {
		return it.getComponent() != null
				&& MainService.class.getName().equals(it.getComponent().getClassName());
	}

	private boolean activities() {
		List<ShadowActivity.IntentForResult> started = new ArrayList<ShadowActivity.IntentForResult>();
		ShadowActivity.IntentForResult ifr;
		// Drains every activity the app started since the last round, each with its request code.
		while ((ifr = shadowOf(app).getNextStartedActivityForResult()) != null) {
			started.add(ifr);
		}
		// The other started-activity queue is emptied too, so it does not keep growing across the
		// run.
		shadowOf(app).clearNextStartedActivities();
		if (started.isEmpty()) {
			return false;
		}
		// The drained list is handled in reverse. Each intent's caller is whatever is in front at
		// that moment, so when one batch holds two intents, the second gets the screen started by
		// the first as its caller.
		Collections.reverse(started);
		for (ShadowActivity.IntentForResult s : started) {
			Activity caller = top();
			if (activityClass(s.intent) != null) {
				start(s.intent, caller, s.requestCode);
			} else {
				// Intents with no component, or a component outside the app's package, go to
				// externals for the test to inspect and answer.
				externals.add(new External(s.intent, caller, s.requestCode));
			}
		}
		return true;
	}

	private boolean finished() {
		boolean busy = false;
		// Walks from the top down, so removing index i leaves the lower indices unchanged.
		for (int i = stack.size() - 1; i >= 0; i--) {
			Entry e = stack.get(i);
			Activity a = e.controller.get();
			// Screens still running are kept.
			if (!a.isFinishing() && !a.isDestroyed()) {
				continue;
			}
			busy = true;
			boolean wasTop = i == stack.size() - 1;
			stack.remove(i);
			updateTasks();
			if (!a.isDestroyed()) {
				// Destroyed here only if the activity has not already been destroyed.
				e.controller.pause().stop().destroy();
			}
			// A result goes back only for starts with a request code of 0 or more and a caller
			// still alive. For example, with MtActivity under LoginActivity and LoginActivity
			// finishing, MtActivity gets onActivityResult with LoginActivity's result code and
			// intent, then restarts and resumes.
			if (e.caller != null && e.requestCode >= 0 && !e.caller.isDestroyed()) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(e.caller).callOnActivityResult(e.requestCode, sa.getResultCode(),
						sa.getResultIntent());
			}
			// The screen below is resumed only if the removed one was in front and the app is not
			// in the background.
			if (wasTop && !stack.isEmpty() && foreground) {
				stack.get(stack.size() - 1).controller.restart().resume();
			}
		}
		return busy;
	}

	@SuppressWarnings("unchecked")
	private Class<? extends Activity> activityClass(Intent intent) {
		// Implicit intents and ones naming another package or an unknown class give null, which
		// marks them as external.
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			return null;
		}
		try {
			return (Class<? extends Activity>) Class.forName(cn.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private boolean singleTop(Class<? extends Activity> cls) {
		return launchMode(cls) == ActivityInfo.LAUNCH_SINGLE_TOP;
	}

	/** The manifest's launch mode of the activity, -1 when it is not declared. */
	private int launchMode(Class<? extends Activity> cls) {
		try {
			// The manifest's launch mode; an undeclared activity gives -1, which is neither
			// singleTop nor singleTask.
			return app.getPackageManager().getActivityInfo(new ComponentName(app, cls), 0).launchMode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	/** getRunningTasks gives the app's own task with its top activity, as Android does. */
	private void updateTasks() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<ActivityManager.RunningTaskInfo>();
		// With an empty stack the task list is empty; otherwise it holds one task with the stack's
		// top and bottom.
		if (!stack.isEmpty()) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = new ComponentName(app, stack.get(stack.size() - 1).controller.get().getClass());
			task.baseActivity = new ComponentName(app, stack.get(0).controller.get().getClass());
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
		// Always exactly one process, the app's own, whose importance follows foreground.
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), android.os.Process.myPid(), null);
		proc.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<ActivityManager.RunningAppProcessInfo>();
		procs.add(proc);
		shadowOf(am).setProcesses(procs);
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/** The texts a user sees on the screen in front, top to bottom. */
	public List<String> texts() {
		List<String> out = new ArrayList<String>();
		texts(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void texts(View v, List<String> out) {
		// isShown is false when the view or any ancestor is hidden, so whole hidden subtrees are
		// skipped.
		if (!v.isShown()) {
			return;
		}
		if (v instanceof android.widget.TextView) {
			CharSequence t = ((android.widget.TextView) v).getText();
			// Texts are trimmed and blank ones left out; a view's own text comes before its
			// children's, which follow in child order.
			if (t != null && t.toString().trim().length() > 0) {
				out.add(t.toString().trim());
			}
		}
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				texts(g.getChildAt(i), out);
			}
		}
	}

	/** Draws the screen in front into a PNG file (needs @GraphicsMode(NATIVE)). */
	public void screenshot(java.io.File file) throws java.io.IOException {
		View root = top().getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1, since createBitmap rejects a zero width or
		// height, as a view has before its first layout.
		android.graphics.Bitmap bmp = android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()),
				Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bmp));
		java.io.FileOutputStream out = new java.io.FileOutputStream(file);
		try {
			// The quality argument has no effect for PNG; the stream is closed even if compressing
			// fails.
			bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
		}
	}

	/** The message poll's next pass happens now: its 60 s sleep is cut short. */
	public void pollMessages() {
		// The interrupt wakes the poll thread from its sleep; the 200 ms that follow let that pass
		// run and its results reach the main looper.
		MainService.msgThread.interrupt();
		idle(200);
	}

	/** The Back key pressed and released, as the system delivers it to the screen in front. */
	public void backKey() {
		Activity a = top();
		// Down then up, so handlers in either onKeyDown or onKeyUp see the key.
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		pump();
	}

	/**
	 * Android carries the intent of a started activity through a Parcel at once, so the started
	 * screen gets copies of its extras, not the caller's objects (which the caller may change next).
	 */
	private void parcelStartedIntents() {
		Object si = org.robolectric.shadow.api.Shadow.extract(
				org.robolectric.shadows.ShadowInstrumentation.getInstrumentation());
		// Swaps Robolectric's private list of started activities for one whose add copies each
		// intent through a Parcel; activities() later reads from this same list.
		org.robolectric.util.ReflectionHelpers.setField(si, "startedActivitiesForResults",
				new ArrayList<ShadowActivity.IntentForResult>() {
					private static final long serialVersionUID = 1L;

					@Override
					public boolean add(ShadowActivity.IntentForResult r) {
						// The copy replaces the intent before it is stored, so both the started
						// screen and externals see the parcelled copy.
						r.intent = delivered(r.intent);
						return super.add(r);
					}
				});
	}

	private static Intent delivered(Intent intent) {
		android.os.Parcel p = android.os.Parcel.obtain();
		try {
			intent.writeToParcel(p, 0);
			// Rewinds to the start before reading back what was written.
			p.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(p);
		} finally {
			// Recycled in finally, whether or not reading back succeeds.
			p.recycle();
		}
	}

	/** A position fix: the phone's network and GPS providers report it to the app's listeners. */
	public void location(double lati, double longi) {
		android.location.LocationManager lm = (android.location.LocationManager) app
				.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] { android.location.LocationManager.NETWORK_PROVIDER,
				android.location.LocationManager.GPS_PROVIDER }) {
			android.location.Location fix = new android.location.Location(provider);
			fix.setLatitude(lati);
			fix.setLongitude(longi);
			// Each location is stamped with the current wall time, and both providers report the
			// same position.
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
		}
		pump();
	}

	/**
	 * A singleTask activity that is already on the stack comes to the front: the activities above
	 * it finish and it gets the intent. False when cls is not singleTask or not on the stack.
	 */
	private boolean toFront(Class<? extends Activity> cls, Intent intent) {
		int i = stack.size() - 1;
		// Finds the topmost entry of the class, scanning down from the front.
		while (i >= 0 && stack.get(i).controller.get().getClass() != cls) {
			i--;
		}
		// Not on the stack, or not singleTask (including an undeclared launch mode of -1), means a
		// normal start.
		if (i < 0 || launchMode(cls) != ActivityInfo.LAUNCH_SINGLE_TASK) {
			return false;
		}
		for (int j = stack.size() - 1; j > i; j--) {
			// Everything above is marked finishing; finished then pops those entries and delivers
			// their results.
			stack.get(j).controller.get().finish();
		}
		finished();
		// The kept activity receives the new intent.
		stack.get(i).controller.newIntent(intent);
		return true;
	}

	/**
	 * The process dies, so its message poll (a thread that never ends) must not go on polling
	 * into the next run: with nobody logged in it wakes and waits for good.
	 */
	private void stopPoll() {
		Thread poll = MainService.msgThread;
		// The empty user is set first, so a poll that wakes finds nobody logged in.
		application().setNowuser(new com.mt.android.entity.UserEntity());
		// Null, or already WAITING, needs nothing; otherwise the interrupt wakes it from its
		// sleep.
		if (poll == null || poll.getState() == Thread.State.WAITING) {
			return;
		}
		poll.interrupt();
		// Up to 100 checks 10 ms apart, about one second, for the thread to reach WAITING or end;
		// after that it is left as it is.
		for (int i = 0; i < 100 && poll.getState() != Thread.State.WAITING
				&& poll.getState() != Thread.State.TERMINATED; i++) {
			sleep(10);
		}
	}

	/**
	 * A tap into a text field of the screen in front, then typing: the field takes the focus (the
	 * screen's current focus, which Robolectric keeps apart) and the text.
	 */
	public void type(android.widget.EditText field, String text) {
		field.requestFocus();
		// The focus is also set on the activity's shadow, since Robolectric keeps that apart from
		// requestFocus.
		shadowOf(top()).setCurrentFocus(field);
		field.setText(text);
		pump();
	}

	/**
	 * The user logs in through the login screen, the app first started from the launcher when none
	 * of its screens is open. Returns once the main screen shows the user logged in, the service has
	 * done the login's tasks (and those they queued) and delivered their results, and the feed has
	 * loaded; then lets 2 s pass for the app's other threads.
	 */
	public void logIn(String pho, String pwd) {
		// The launcher start happens only when no screen is open; otherwise the current stack is
		// used.
		if (top() == null) {
			startApp();
		}
		// Waits for the logged-out main screen before tapping, so the tap meets a settled screen.
		waitUntil("the main screen logged out and settled", settled(false));
		click(view(R.id.login_bt));
		waitFor(LoginActivity.class);
		((EditText) view(R.id.lg_phoneet)).setText(pho);
		((EditText) view(R.id.lg_passwordet)).setText(pwd);
		// The fields above are filled by setText alone, without the focus changes that type would
		// make.
		click(view(R.id.login));
		waitUntil("the main screen logged in and settled", settled(true));
		// Two more seconds of main-looper time, in 50 ms steps.
		idle(2000);
	}

	/**
	 * The main screen in front, logged in or not, no service task left nor its answer undelivered,
	 * the feed not refreshing.
	 */
	private Callable<Boolean> settled(final boolean loggedIn) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Same lock as the other allTask readers.
				synchronized (MainService.allTask) {
					if (!MainService.allTask.isEmpty()) {
						return false;
					}
				}
				Activity a = top();
				// An idle main looper means no answer from the service is still waiting to be
				// delivered. The login layout being GONE must match loggedIn, and the
				// pull-to-refresh text must not read as refreshing.
				return a instanceof MtActivity && shadowOf(Looper.getMainLooper()).isIdle()
						&& (view(R.id.no_login_layout).getVisibility() == View.GONE) == loggedIn
						&& !a.getString(R.string.pull_to_refresh_refreshing_label).equals(
								((TextView) view(R.id.pull_to_refresh_text)).getText().toString());
			}
		};
	}

	/** Lets time pass until the latest toast shows the text. */
	public void waitToast(final String text) {
		waitUntil("the toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest toast counts; an earlier toast with this text no longer matches
				// once another appears.
				return text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The application, for tests that read its state. */
	public MeeetApplication application() {
		return (MeeetApplication) app;
	}
}
