package cn.mc1.memsearch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app as a user starts it: the game stand-in is started and listed as a running app,
 * the launcher activity starts Svc, and Svc's window comes up with the stand-in engine behind it.
 */
final class AppHarness {
	static final String GAME_PACKAGE = "cn.mc1.game";
	static final String GAME_LABEL = "Game";

	final Application app = RuntimeEnvironment.getApplication();
	Process game;
	int gamePid;
	BufferedReader gameOut;
	PrintWriter gameIn;
	ServiceController<Svc> service;
	GkFrameWork frame;

	/** Starts the game holding score, lists it, launches the app and waits for the engine. */
	static AppHarness open(int score) throws Exception {
		installKeyLayout();
		AppHarness h = new AppHarness();
		h.startGame(score);
		h.listGame();
		h.launch();
		h.waitForEngine();
		return h;
	}

	/** As open, then closes the note that each unlicensed start shows (reply 41). */
	static AppHarness start(int score) throws Exception {
		AppHarness h = open(score);
		h.closeNote();
		return h;
	}

	void closeNote() {
		String title = app.getString(R.string.str_ad_title);
		if (!idleUntil(() -> dialog() != null && title.equals(shadowOf(dialog()).getTitle()), 10000)) {
			throw new AssertionError("no start note");
		}
		dialog().dismiss();
		idle();
	}

	/** The stand-in key layout where KeyMapLoader reads the device's, when that folder is missing. */
	static void installKeyLayout() throws Exception {
		File dir = new File("/system/usr/keylayout");
		if (!dir.isDirectory() && dir.mkdirs()) {
			for (File f : new File(System.getenv("MEMSEARCH_STUBS"), "keylayout").listFiles()) {
				Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
			}
		}
	}

	/** The address of a global of the game (built -no-pie), from its symbol table. */
	static int symbol(String name) throws Exception {
		Process nm = new ProcessBuilder("nm", System.getenv("MEMSEARCH_GAME")).start();
		BufferedReader r = new BufferedReader(new InputStreamReader(nm.getInputStream()));
		for (String line; (line = r.readLine()) != null;) {
			if (line.endsWith(" " + name)) {
				return (int) Long.parseLong(line.substring(0, line.indexOf(' ')), 16);
			}
		}
		throw new AssertionError("no symbol " + name);
	}

	void startGame(int score) throws Exception {
		game = new ProcessBuilder(System.getenv("MEMSEARCH_GAME"), Integer.toString(score)).start();
		gameOut = new BufferedReader(new InputStreamReader(game.getInputStream()));
		gameIn = new PrintWriter(game.getOutputStream(), true);
		String line = gameOut.readLine();
		gamePid = Integer.parseInt(line.substring(line.indexOf(' ') + 1).trim());
	}

	/** Tells the ActivityManager and PackageManager that the game is a running app. */
	void listGame() {
		ComponentName main = new ComponentName(GAME_PACKAGE, GAME_PACKAGE + ".MainActivity");
		ActivityInfo activity = new ActivityInfo();
		activity.name = main.getClassName();
		activity.packageName = GAME_PACKAGE;
		activity.nonLocalizedLabel = GAME_LABEL;
		PackageInfo pkg = new PackageInfo();
		pkg.packageName = GAME_PACKAGE;
		pkg.applicationInfo = new ApplicationInfo();
		pkg.applicationInfo.packageName = GAME_PACKAGE;
		pkg.applicationInfo.nonLocalizedLabel = GAME_LABEL;
		activity.applicationInfo = pkg.applicationInfo;
		pkg.activities = new ActivityInfo[] { activity };
		shadowOf(app.getPackageManager()).installPackage(pkg);
		shadowOf(app.getPackageManager()).addOrUpdateActivity(activity);

		ActivityManager am = (ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = main;
		task.baseActivity = main;
		shadowOf(am).setTasks(Collections.singletonList(task));
		ActivityManager.RunningAppProcessInfo proc = new ActivityManager.RunningAppProcessInfo(
				GAME_PACKAGE, gamePid, new String[] { GAME_PACKAGE });
		shadowOf(am).setProcesses(Collections.singletonList(proc));
	}

	/** The launcher activity starts Svc, and Svc brings up the window. */
	void launch() {
		Robolectric.buildActivity(MainActivity.class).setup();
		Intent started = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(Svc.class, started).create().startCommand(0, 1);
		for (View v : windowViews()) {
			if (v instanceof GkFrameWork) {
				frame = (GkFrameWork) v;
			}
		}
	}

	List<View> windowViews() {
		WindowManager wm = (WindowManager) app.getSystemService(Application.WINDOW_SERVICE);
		return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
	}

	/** Hands the service every start the app asked for since the last call. */
	void deliverServiceStarts() {
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			service.withIntent(intent).startCommand(0, 1);
		}
	}

	void waitForEngine() {
		String name = app.getString(R.string.str_app_name);
		if (!idleUntil(() -> session().isConnected() && title().startsWith(name), 30000)) {
			throw new AssertionError("engine did not connect; title: " + title());
		}
	}

	/** Idles the main looper until cond holds, at most ms milliseconds. */
	boolean idleUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			idle();
			if (cond.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	String title() {
		TextView t = frame.findViewById(R.id.textTitle);
		return t == null ? "" : t.getText().toString();
	}

	/** The session the window talks to (the window keeps it private). */
	SearchSession session() {
		try {
			Field f = GkFrameWork.class.getDeclaredField("manager");
			f.setAccessible(true);
			return (SearchSession) f.get(frame);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen now shown in the window. */
	View screen() {
		return frame.getChildAt(0);
	}

	/** Asks the game for its score. */
	int gameScore() throws Exception {
		gameIn.println("p");
		String line = gameOut.readLine();
		return Integer.parseInt(line.substring(line.indexOf(' ') + 1).trim());
	}

	void setGameScore(int score) throws Exception {
		gameIn.println("s " + score);
		gameOut.readLine();
	}

	/** The dialog shown last. */
	AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps row position of the last dialog's list. */
	void pick(int position) {
		ListView list = dialog().getListView();
		shadowOf(list).performItemClick(position);
		idle();
	}

	/** Taps the row of the last dialog's list that shows text. */
	void pick(String text) {
		ListAdapter rows = dialog().getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (texts(rows.getView(i, null, dialog().getListView())).startsWith(text)) {
				pick(i);
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + rowTexts());
	}

	/** What each row of the last dialog's list shows. */
	List<String> rowTexts() {
		List<String> out = new ArrayList<String>();
		ListAdapter rows = dialog().getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			out.add(texts(rows.getView(i, null, dialog().getListView())).trim());
		}
		return out;
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the last dialog. */
	void press(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** The first text field of the last dialog. */
	EditText field() {
		return find(dialog().getWindow().getDecorView(), EditText.class);
	}

	/** The first view of type t under v, or null. */
	static <T extends View> T find(View v, Class<T> t) {
		if (t.isInstance(v)) {
			return t.cast(v);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				T found = find(g.getChildAt(i), t);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		deliverServiceStarts();
	}

	/** Drops the session's stream to the engine, so that no later write reaches a stopped one. */
	void dropStream() {
		SearchSession s = session();
		synchronized (s) {
			try {
				Field f = SearchSession.class.getDeclaredField("stream");
				f.setAccessible(true);
				f.set(s, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Every text shown under v, one per line: what a person reads on the screen. */
	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), sb);
			}
		}
	}

	/**
	 * Ends the engine (as Exit does) and the game. A write to a stopped engine ends the app's
	 * process (SearchSession.write), so the session's stream is dropped: the pings of a hidden
	 * window must not end the test JVM.
	 */
	void close() {
		try {
			session().cancel();
		} catch (Throwable ignored) {
		}
		dropStream();
		if (game != null) {
			game.destroy();
		}
	}
}
