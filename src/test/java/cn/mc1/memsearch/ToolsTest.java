/*
 * Drives the app's tool jobs end to end under Robolectric through an AppHarness held in h. Each
 * test starts the app and opens the launcher menu with menu(), which picks rows by their labels.
 * It then checks dialogs, preferences, view state, and private fields read through
 * ToolsRulesTest.field. Licence-gated jobs are checked with assertTrial, which expects the trial
 * message and dismisses it so that later picks reach the menu again. tearDown closes the harness
 * after every test, so no connection or window carries over into the next test.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Issue 8 jobs from the launcher: variable viewer, settings, help, ad dialog, the window. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Set by start() or by AppHarness.open inside each test, and null until then.
	 */
	private AppHarness h;

	/**
	 * The null check covers a test that failed before the harness was created.
	 */
	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.close();
		}
	}

	private void start() throws Exception {
		h = AppHarness.start(1234);
	}

	/**
	 * Picks each row in order, so menu("Help", "About") enters the Help submenu before it picks
	 * About. idle() lets the menu dialog appear before the first pick.
	 */
	private void menu(String... rows) {
		h.screen().findViewById(R.id.btnMenu).performClick();
		h.idle();
		for (String r : rows) {
			h.pick(r);
		}
	}

	/** The gated job showed the trial message; close it. */
	private void assertTrial() {
		// Uses contains, so the dialog may hold a title or other text around the trial message.
		assertTrue(dialogText(h.dialog()).contains(h.app.getString(R.string.str_trial_version)));
		h.dialog().dismiss();
	}

	/**
	 * A null dialog gives "", so polling loops can call this before any dialog exists. Otherwise
	 * it gathers every text under the dialog's decor view.
	 */
	static String dialogText(AlertDialog d) {
		return d == null ? "" : AppHarness.texts(d.getWindow().getDecorView());
	}

	/**
	 * The window counts as shown only while the harness frame is among the window views. Hide,
	 * Back, Exit and the home page all remove it from that list.
	 */
	private boolean shown() {
		return h.windowViews().contains(h.frame);
	}

	/**
	 * Dispatches a down event and then an up event with the same code, so the view receives a
	 * whole key press.
	 */
	private static void keyUp(View v, int code) {
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Attaches to the game, then walks the variable viewer: into the root class and back out,
	 * through the constants checkbox, the long-press menu and the menu-key menu.
	 */
	@Test
	public void variableViewerListsClassesAndGatesEdits() throws Exception {
		start();
		((GkMainView) h.screen()).onAction(1);
		// Action 1 opens the process picker, and picking the game label attaches to it.
		h.pick(AppHarness.GAME_LABEL);
		// Waits up to 10 s for the data source's dirty flag before the viewer is opened.
		assertTrue(h.idleUntil(() -> h.session().getDataSource().dirty, 10000));
		menu("Tools", "Variable viewer");
		GkVariableView vv = (GkVariableView) h.screen();
		ListView lv = vv.findViewById(R.id.listView1);
		// The root list names classes by their full name, so the game's main activity appears as
		// the package followed by ".MainActivity".
		String root = AppHarness.GAME_PACKAGE + ".MainActivity";
		// The row text alone is not enough. The viewer must also be interactive again, or the next
		// click could land while it is still loading.
		assertTrue(h.idleUntil(() -> AppHarness.texts(vv).contains(root) && interactive(vv), 10000));

		// the class: its fields are asked for; the stand-in has no heap, so only ".." comes back
		shadowOf(lv).performItemClick(0);
		assertTrue(h.idleUntil(() -> interactive(vv), 10000));
		// The non-greedy regex drops only the first line of text. What remains must be the count
		// line "1" and the ".." row.
		assertEquals("1\n..\n", AppHarness.texts(vv).replaceAll("^.*?\n", ""));
		// the ".." row gets no long-press menu
		ToolsRulesTest.field(lv, null, "mMotionPosition", true, 0);
		AlertDialog before = h.dialog();
		assertTrue(lv.showContextMenu());
		// showContextMenu returned true, but assertSame proves that no new dialog appeared for the
		// ".." row.
		assertSame(before, h.dialog());
		// Clicking ".." goes back up to the root class list.
		shadowOf(lv).performItemClick(0);
		assertTrue(h.idleUntil(() -> interactive(vv) && AppHarness.texts(vv).contains(root), 10000));
		((CheckBox) vv.findViewById(R.id.checkBoxDisplayConst)).performClick();
		// Toggling the constants checkbox reloads the list; the root class must still be listed
		// afterwards.
		assertTrue(h.idleUntil(() -> interactive(vv) && AppHarness.texts(vv).contains(root), 10000));

		// long press: copy address / edit memory, licence first
		ToolsRulesTest.field(lv, null, "mMotionPosition", true, 0);
		assertTrue(lv.showContextMenu());
		assertEquals("[Copy address, Edit memory]", h.rowTexts().toString());
		h.pick("Copy address");
		// Copy address is licence-gated, so only the trial message appears.
		assertTrial();

		// a primitive field (as the engine would list one) is edited only with a licence
		h.session().onMessage(56, ToolsRulesTest.record(0x1000, 2, 9, "I", "score", 7));
		// Lets the looper handle the injected reply 56, so the new row is rendered as "score: 7".
		h.idle();
		assertTrue(AppHarness.texts(vv).contains("score: 7"));
		// Row 1 is the new field, just below the ".." row at 0.
		shadowOf(lv).performItemClick(1);
		assertTrial();

		// The menu key opens the viewer's own options menu, which holds ASCII table and Back.
		keyUp(vv, KeyEvent.KEYCODE_MENU);
		h.idle();
		assertEquals("[ASCII table, Back]", h.rowTexts().toString());
		h.pick("ASCII table");
		h.dialog().dismiss();
		keyUp(vv, KeyEvent.KEYCODE_MENU);
		h.idle();
		h.pick("Back");
		// Back returns to the main screen.
		assertTrue(h.screen() instanceof GkMainView);
	}

	@Test
	public void settingsShowSaveAndApply() throws Exception {
		// Saves lock-interval 2 before the app starts, so the dialog must take its first selection
		// from the stored preference.
		SharedPreferences prefs = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
		prefs.edit().putInt("lock-interval", 2).commit();
		start();
		menu("Settings");
		AlertDialog d = h.dialog();
		assertEquals(2, spinner(d, R.id.settingsLockInterval).getSelectedItemPosition());
		spinner(d, R.id.settingsLockInterval).setSelection(0);
		spinner(d, R.id.settingsUpperLimit).setSelection(0);
		spinner(d, R.id.settingsFuzzyBuffer).setSelection(1);
		spinner(d, R.id.settingsSearchMode).setSelection(0);
		spinner(d, R.id.settingsHotKey).setSelection(2);
		// Opens a nested colour dialog. The first SeekBar in it is taken as red, and the value set
		// there must come back as (color >> 16) & 0xff.
		d.findViewById(R.id.settingsBackgroundColorBg).performClick();
		h.idle();
		AppHarness.find(h.dialog().getWindow().getDecorView(), SeekBar.class).setProgress(0x11); // red
		// This positive press confirms the colour dialog. The settings dialog d stays open and is
		// confirmed next through its own button.
		h.press(DialogInterface.BUTTON_POSITIVE);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.idle();

		// Spinner positions are saved as they are, so 0 0 1 0 2 mirrors the selections made above.
		assertEquals("0 0 1 0 2", prefs.getInt("lock-interval", -1) + " " + prefs.getInt("upper-limit", -1) + " "
				+ prefs.getInt("fuzzy-buffer", -1) + " " + prefs.getInt("search-mode", -1) + " " + prefs.getInt("hot-key", -1));
		int color = prefs.getInt("background-color", 0);
		assertEquals(0x11, color >> 16 & 0xff);
		// The frame background keeps the saved low 24 bits of colour and replaces the top byte
		// with 0xd0.
		assertEquals(color & 0xffffff | 0xd0000000, ((ColorDrawable) h.frame.getBackground()).getColor());
		SearchSession e = h.session();
		// Session fields read by reflection: lock position 0 becomes interval 200, search mode 0
		// stays 0, and hot-key position 2 becomes key code 25.
		assertEquals("200 0 25", get(e, "interval") + " " + get(e, "searchMode") + " " + get(e, "hotKeyCode"));

		// Cancel keeps the old values
		menu("Settings");
		spinner(h.dialog(), R.id.settingsLockInterval).setSelection(2);
		// Negative discards the spinner change, so reopening shows the saved position 0 and the
		// preference is unchanged.
		h.press(DialogInterface.BUTTON_NEGATIVE);
		menu("Settings");
		assertEquals(0, spinner(h.dialog(), R.id.settingsLockInterval).getSelectedItemPosition());
		assertEquals(0, prefs.getInt("lock-interval", -1));
	}

	/**
	 * Reads the named field of o through ToolsRulesTest.field, as the session and viewer checks
	 * need.
	 */
	private static Object get(Object o, String name) {
		return ToolsRulesTest.field(o, null, name, false, null);
	}

	/**
	 * The generic findViewById lets the result be returned as a Spinner without a cast.
	 */
	private static Spinner spinner(AlertDialog d, int id) {
		return d.findViewById(id);
	}

	/**
	 * Covers help topics, About, the registration page, licence import and the home page.
	 */
	@Test
	public void helpAboutRegisterImportAndHomePage() throws Exception {
		// The id shown on the registration page is derived from this device id through
		// ToolsRulesTest.registrationId.
		ToolsRulesTest.deviceId("356938035643809");
		start();
		menu("Help", "Help topics");
		h.pick("Exact search");
		assertEquals(h.app.getString(R.string.str_help_exact_search),
				shadowOf(h.dialog()).getMessage().toString());
		// Positive on a topic goes back to the topic list instead of closing: a dialog is still
		// showing and its first row is Summary.
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(h.dialog().isShowing());
		assertEquals("Summary", h.rowTexts().get(0));
		h.dialog().dismiss();

		menu("Help", "About");
		assertEquals(h.app.getString(R.string.str_about_context), shadowOf(h.dialog()).getMessage().toString());
		h.dialog().dismiss();

		String id = ToolsRulesTest.registrationId("356938035643809");
		menu("Help", "How to register");
		String page = shadowOf(AppHarness.find(h.dialog().getWindow().getDecorView(), WebView.class))
				.getLastLoadDataWithBaseURL().data;
		// The page is HTML, and the "<" right after the id checks that the id ends just before a
		// tag.
		assertTrue(page, page.contains("NOT REGISTERED!") && page.contains("IMEI: " + id + "<"));
		h.dialog().dismiss();

		File ext = Environment.getExternalStorageDirectory();
		ext.mkdirs();
		byte[] licence = (id + "\nAAAA-BBBB-CCCC\n").getBytes();
		// Puts a licence file with the registration id and a key line on external storage, where
		// the chooser can list it.
		Files.write(new File(ext, "licence.txt").toPath(), licence);
		menu("Help", "Import license");
		ListView files = AppHarness.find(h.dialog().getWindow().getDecorView(), ListView.class);
		// Clicks only the row whose text starts with licence.txt, since the chooser may list other
		// entries.
		for (int i = 0; i < files.getCount(); i++) {
			if (AppHarness.texts(files.getAdapter().getView(i, null, files)).startsWith("licence.txt")) {
				shadowOf(files).performItemClick(i);
			}
		}
		h.idle();
		// The import copies the file byte for byte into the app's files directory, yet the app
		// stays in trial mode and checkLicense returns false for this key.
		assertTrial();
		File stored = new File(h.app.getFilesDir(), LicenseManager.FILE_NAME);
		assertEquals(new String(licence), new String(Files.readAllBytes(stored.toPath())));
		assertFalse(new LicenseManager().checkLicense(h.app));

		menu("Home page");
		// Home page starts an ACTION_VIEW activity for the maker's page and hides the window.
		Intent web = shadowOf(h.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://maker.example/index.htm", web.getDataString());
		assertFalse(shown());
	}

	@Test
	public void aboutStageDialogOnFirstConnection() throws Exception {
		// Opens the app through AppHarness.open, then polls up to 10 s for a dialog whose text
		// starts with the ad title.
		h = AppHarness.open(1234);
		String title = h.app.getString(R.string.str_ad_title);
		assertTrue(h.idleUntil(() -> dialogText(h.dialog()).startsWith(title), 10000));
		AlertDialog ad = h.dialog();
		assertTrue(dialogText(ad).contains(h.app.getString(R.string.str_ad_about)));
		ad.findViewById(R.id.btnAdCancel).performClick();
		h.idle();
		// Cancel is refused at first, so the dialog stays up; only OK closes it here.
		assertTrue(ad.isShowing());
		ad.findViewById(R.id.btnAdOK).performClick();
		h.idle();
		assertFalse(ad.isShowing());
		// OK opens no activity; the how-to-register dialog follows instead.
		assertNull(shadowOf(h.app).getNextStartedActivity());
		assertTrue(dialogText(h.dialog()).startsWith(h.app.getString(R.string.str_how_to_register)));
		h.dialog().dismiss();

		// the engine's next reply 41 brings it again; cancel closes it once the delay is over
		h.session().onMessage(41, new byte[9]);
		h.idle();
		AlertDialog again = h.dialog();
		// This is a new dialog instance, not the first one shown again.
		assertTrue(again != ad && again.isShowing());
		// Keeps pressing Cancel while the looper idles, for up to 8 s, until one press finally
		// closes the dialog.
		assertTrue(h.idleUntil(() -> {
			again.findViewById(R.id.btnAdCancel).performClick();
			return !again.isShowing();
		}, 8000));
	}

	/**
	 * The viewer's private interactive flag; the waits above use it to avoid acting while the list
	 * is loading.
	 */
	private static boolean interactive(GkVariableView vv) {
		return (Boolean) ToolsRulesTest.field(vv, null, "interactive", false, null);
	}

	/**
	 * Hides and restores the window, closes it with Back, reopens it with the hot key, and ends
	 * everything with Exit.
	 */
	@Test
	public void windowHidesShowsOnHotKeyAndExits() throws Exception {
		start();
		// Hide removes the window but leaves the session running.
		menu("Hide");
		assertFalse(shown());
		// Launching MainActivity again and delivering the service start brings the window back.
		Robolectric.buildActivity(MainActivity.class).setup();
		h.deliverServiceStarts();
		h.idle();
		assertTrue(shown());
		// The title ends with the game label and its pid in brackets.
		assertTrue(h.title().endsWith(AppHarness.GAME_LABEL + "[" + h.gamePid + "]"));

		// Back on the main screen closes the window as well.
		keyUp(h.screen(), KeyEvent.KEYCODE_BACK);
		h.idle();
		assertFalse(shown());
		// a failed engine start with the window closed has nobody to tell, and no crash
		h.session().onConnectFailed();
		// Reply 60 carries a key code as a little-endian int; only the code that matches the hot
		// key shows the window.
		h.session().onMessage(60, new byte[] { 114, 0, 0, 0 }); // VOLUME_DOWN: not the hot key
		h.idle();
		assertFalse(shown());
		h.session().onMessage(60, new byte[] { 115, 0, 0, 0 }); // VOLUME_UP, the default hot key
		h.idle();
		assertTrue(shown());

		// Finds the SocketReader thread bound to this session, so the test can prove that Exit
		// ends it.
		Thread reader = null;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof SocketReader && ((SocketReader) t).dataListener == h.session()) {
				reader = t;
			}
		}
		assertNotNull(reader);
		menu("Exit");
		// After Exit and the dropped stream, the window is gone, a service stop is recorded, and
		// the reader thread must finish within 10 s.
		h.dropStream();
		assertFalse(shown());
		assertNotNull(shadowOf(h.app).getNextStoppedService());
		reader.join(10000);
		assertFalse(reader.isAlive());
	}
}
