/*
 * Drives the main screen the way a user would: open the menu, pick a process, type a value, press
 * Search, then poll the result list until its rows match. Each test starts an AppHarness, attaches
 * to the game through the picker, and changes the game's score between searches, so exact, fuzzy,
 * union and filter searches can be seen narrowing. Rows are compared as flattened text such as "1
 * 0040403C 1240 D ×": index, address, value, type letter and a trailing ×. The harness is kept in
 * a field so tearDown closes whatever a test opened, even after a failure.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import cn.mc1.scanner.access.MemoryAccessor;

/** The main screen's jobs, run from the launcher against the game and engine stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * Set by each test; tearDown closes it only if the test got as far as creating one.
	 */
	private AppHarness h;

	@After
	public void tearDown() {
		if (h != null) {
			h.close();
		}
	}

	private GkMainView main() {
		return (GkMainView) h.screen();
	}

	private String str(int id) {
		return h.app.getString(id);
	}

	/** Opens the main menu and taps the rows named, one dialog after another. */
	private void menu(int... rows) {
		main().findViewById(R.id.btnMenu).performClick();
		// Idling lets the menu dialog appear before the first row is picked by its label text.
		h.idle();
		for (int row : rows) {
			h.pick(str(row));
		}
	}

	/** Picks the game in the process picker and waits until the window is attached to it. */
	private void pickGame() {
		h.pick(AppHarness.GAME_LABEL);
		// Attaching runs asynchronously; the title gains "[pid]" once it is done, and this polls
		// for up to 10 s.
		assertTrue(h.idleUntil(() -> h.title().endsWith("[" + h.gamePid + "]"), 10000));
	}

	/** Types text into the value field and presses Search. */
	private void search(String text) {
		EditText value = main().findViewById(R.id.editValue);
		value.setText(text);
		main().findViewById(R.id.btnSearch).performClick();
		h.idle();
	}

	/** What each row of the result list shows, one line per row. */
	private List<String> rows() {
		ListView list = main().findViewById(R.id.list);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each row view is built fresh from the adapter and its texts joined, with newlines
			// turned into spaces, so allValues can split on single spaces.
			out.add(AppHarness.texts(list.getAdapter().getView(i, null, list)).trim().replace('\n', ' '));
		}
		return out;
	}

	/** Waits until the result list shows rows that pass p, and returns them. */
	private List<String> waitRows(Predicate<List<String>> p) {
		// Searches finish in the background, so the list is polled for up to 20 s; on timeout the
		// current rows go into the failure message.
		if (!h.idleUntil(() -> p.test(rows()), 20000)) {
			throw new AssertionError("result list: " + rows());
		}
		return rows();
	}

	private static Predicate<List<String>> allValues(String value) {
		// The third space-separated token is the value; rows of three or fewer tokens, such as a
		// count or no-data row, fail, and an empty list never passes.
		return rs -> !rs.isEmpty() && rs.stream().allMatch(r -> r.split(" ").length > 3 && r.split(" ")[2].equals(value));
	}

	private static String hex(int address) {
		// Eight uppercase hex digits, the form the rows show, e.g. 0x404038 becomes 00404038.
		return String.format("%08X", address);
	}

	@Test
	public void selectProcessAttachesToThePickedApp() throws Exception {
		h = new AppHarness();
		h.startGame(1234);
		h.listGame();
		// this app runs too, and is not offered
		ComponentName own = new ComponentName(h.app.getPackageName(), MainActivity.class.getName());
		ActivityManager am = (ActivityManager) h.app.getSystemService(Application.ACTIVITY_SERVICE);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = own;
		task.baseActivity = own;
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>(am.getRunningTasks(15));
		tasks.add(0, task);
		shadowOf(am).setTasks(tasks);
		List<ActivityManager.RunningAppProcessInfo> procs = new ArrayList<>(am.getRunningAppProcesses());
		procs.add(new ActivityManager.RunningAppProcessInfo(h.app.getPackageName(), android.os.Process.myPid(), null));
		shadowOf(am).setProcesses(procs);
		h.launch();
		// the engine (a JVM compiling its source) is not connected yet
		assertFalse(h.session().isConnected());
		menu(R.string.str_menu_select_process);
		// Selecting a process before the engine is connected shows the not-rooted toast instead of
		// the picker.
		assertEquals(str(R.string.str_not_rooted), ShadowToast.getTextOfLatestToast());

		h.waitForEngine();
		h.closeNote();
		// a tap on the empty list opens the picker too
		ListView list = main().findViewById(R.id.list);
		// Item 0 of the empty list is tapped through the shadow, which opens the same picker.
		shadowOf(list).performItemClick(0);
		h.idle();
		assertEquals(Arrays.asList(AppHarness.GAME_LABEL), h.rowTexts());
		pickGame();
		assertEquals(str(R.string.str_app_name) + ": " + AppHarness.GAME_LABEL + "[" + h.gamePid + "]", h.title());
		Spinner items = main().findViewById(R.id.itemList);
		String first = h.app.getString(R.string.str_search_item, 1);
		// Once attached, the search-item spinner is filled and its first item selected, also
		// asynchronously.
		assertTrue(h.idleUntil(() -> first.equals(items.getSelectedItem()), 5000));
	}

	@Test
	public void exactSearchFindsTheScoreAndNarrows() throws Exception {
		h = AppHarness.start(1234);
		menu(R.string.str_menu_select_process);
		pickGame();
		int score = AppHarness.symbol("score");

		// A malformed value opens the format-error dialog and leaves the typed text in the field.
		search("12,,3");
		assertEquals(str(R.string.str_search_format_error), shadowOf(h.dialog()).getTitle());
		assertEquals("12,,3", ((EditText) main().findViewById(R.id.editValue)).getText().toString());

		search("1234");
		// 1234 is over 255, so BYTE is not offered: the rows are DWORD and WORD plus FLOAT.
		assertEquals(Arrays.asList("Auto", "DWORD (4 bytes)", "WORD (2 bytes)", "FLOAT"), h.rowTexts());
		h.pick(str(R.string.str_data_type_dword));
		List<String> found = waitRows(allValues("1234"));
		assertEquals(str(R.string.str_done), ShadowToast.getTextOfLatestToast());
		assertTrue(found.toString(), found.stream().anyMatch(r -> r.contains(hex(score) + " 1234 D")));

		h.setGameScore(1240);
		search("1240");
		// After the score changes, searching 1240 narrows the earlier results to the score's
		// address alone.
		assertEquals(Arrays.asList("1 " + hex(score) + " 1240 D \u00D7"), waitRows(allValues("1240")));
	}

	@Test
	public void fuzzySearchFollowsTheScoresChanges() throws Exception {
		h = AppHarness.start(1234);
		menu(R.string.str_menu_select_process);
		pickGame();
		int score = AppHarness.symbol("score");

		search("");
		h.pick(str(R.string.str_data_type_dword));
		// a snapshot of every dword: too many to list, so the list shows their count
		waitRows(rs -> rs.size() == 1 && rs.get(0).endsWith(" results"));

		h.setGameScore(1300);
		search("");
		// A second empty search over earlier results asks how the values changed instead of which
		// type to use.
		assertEquals(Arrays.asList("Decreased", "Increased", "Changed", "Unchanged"), h.rowTexts());
		h.pick(str(R.string.str_change_type_became_bigger));
		waitRows(rs -> rs.stream().anyMatch(r -> r.contains(hex(score) + " 1300")));

		h.setGameScore(1250);
		search("");
		h.pick(str(R.string.str_change_type_became_less));
		List<String> less = waitRows(rs -> rs.stream().anyMatch(r -> r.contains(hex(score) + " 1250")));
		// Two fuzzy steps must cut the snapshot to fewer than ten rows.
		assertTrue(less.toString(), less.size() < 10);
	}

	@Test
	public void unionSearchIsGatedAndFindsValuesTogether() throws Exception {
		h = AppHarness.start(1234);
		menu(R.string.str_menu_select_process);
		pickGame();
		search("1234,3:64");
		// The union text goes to the trial-version dialog, not to the engine.
		assertEquals(str(R.string.str_trial_version), shadowOf(h.dialog()).getMessage().toString());

		// behind the check, as the gated branch does
		int[] ranges = EngineLauncher.parseRanges("1234,3:64", true);
		// The last element is the range, so the pairs stop before it; each pair's flags are
		// recomputed with FLOAT allowed, e.g. 3 becomes 7 | 8 = 15.
		for (int m = 0; m < ranges.length - 1; m += 2) {
			ranges[m + 1] = MemoryAccessor.computeTypeFlags(ranges[m], true);
		}
		// Calling the accessor directly starts the union search that the gate would otherwise have
		// started.
		h.session().getAccessor().searchUnion(main().getContext(), ranges);
		List<String> rows = waitRows(rs -> rs.size() > 1);
		int score = AppHarness.symbol("score"), lives = AppHarness.symbol("lives");
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(hex(score) + " 1234")));
		assertTrue(rows.toString(), rows.stream().anyMatch(r -> r.contains(hex(lives) + " 3")));
	}

	/** Runs the data filter of kind (spinner position) with the fields given. */
	private void filter(int kind, int[] fields, String... texts) {
		menu(R.string.str_menu_tools, R.string.str_menu_data_filter);
		android.view.View box = h.dialog().getWindow().getDecorView();
		((Spinner) box.findViewById(R.id.spinnerDataType)).setSelection(kind);
		// A null text unchecks the checkbox with that id and any other text goes into the edit
		// field with that id, so fields and texts must line up by index.
		for (int i = 0; i < fields.length; i++) {
			if (texts[i] == null) {
				((android.widget.CheckBox) box.findViewById(fields[i])).setChecked(false);
			} else {
				((EditText) box.findViewById(fields[i])).setText(texts[i]);
			}
		}
		// The positive button applies the filter to the current results.
		h.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void dataFilterNarrowsByTypeValueAndAddress() throws Exception {
		h = AppHarness.start(1234);
		menu(R.string.str_menu_select_process);
		pickGame();
		int score = AppHarness.symbol("score");
		search("");
		h.pick(str(R.string.str_data_type_auto));
		waitRows(rs -> rs.get(0).endsWith(" results"));
		h.setGameScore(1300);
		search("");
		h.pick(str(R.string.str_change_type_changed));
		// the score's second byte (B) and the game's output buffer changed too
		List<String> changed = waitRows(rs -> rs.size() > 2 && rs.get(0).contains(hex(score) + " 1300"));

		// Kind 0 with WORD, BYTE and FLOAT unchecked keeps only DWORD rows.
		filter(0, new int[] { R.id.checkBoxWORD, R.id.checkBoxBYTE, R.id.checkBoxFLOAT }, null, null, null);
		List<String> dwords = waitRows(rs -> rs.stream().allMatch(r -> r.endsWith(" D \u00D7")));
		assertTrue(dwords.size() < changed.size());
		assertTrue(dwords.get(0).contains(hex(score) + " 1300 D"));

		// Kind 2 keeps rows whose address lies between the two hex bounds, here leaving only the
		// score's row.
		filter(2, new int[] { R.id.textStartAddress, R.id.textEndAddress }, "404000", "404FFF");
		assertEquals(Arrays.asList("1 " + hex(score) + " 1300 D \u00D7"), waitRows(rs -> rs.size() == 1));

		// Kind 1 keeps values from 1301 to 2000; the score is 1300, so the list falls to the
		// no-data row.
		filter(1, new int[] { R.id.textStartValue, R.id.textEndValue }, "1301", "2000");
		waitRows(rs -> rs.equals(Arrays.asList(str(R.string.str_no_data))));
	}

	private int iconOf(int id) {
		// Compares the drawable's source resource, since the pause button swaps its image between
		// pause and play.
		return shadowOf(((ImageView) main().findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private char gameState() throws Exception {
		String stat = new String(Files.readAllBytes(Paths.get("/proc/" + h.gamePid + "/stat")));
		// In /proc/<pid>/stat the state letter follows the parenthesised command name and one
		// space; lastIndexOf(')') copes with a name that itself holds ')'.
		return stat.charAt(stat.lastIndexOf(')') + 2);
	}

	@Test
	public void refreshPauseAndDeleteOnTheResultList() throws Exception {
		h = AppHarness.start(1234);
		menu(R.string.str_menu_select_process);
		pickGame();
		String score = hex(AppHarness.symbol("score"));
		search("1234D");
		// type letters: no type dialog
		assertFalse(str(R.string.str_select_data_type).equals(String.valueOf(shadowOf(h.dialog()).getTitle())));
		waitRows(allValues("1234"));

		h.setGameScore(1300);
		// Refresh re-reads the listed addresses without a new search, so the rows follow the score
		// to 1300.
		menu(R.string.str_menu_tools, R.string.str_menu_refresh);
		waitRows(allValues("1300"));
		h.setGameScore(1301);
		// A CALL key press, down then up, also refreshes the rows, picking up 1301.
		main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL));
		main().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CALL));
		assertTrue(waitRows(allValues("1301")).contains("1 " + score + " 1301 D \u00D7"));

		assertEquals(R.drawable.ic_pause, iconOf(R.id.btnPause));
		main().findViewById(R.id.btnPause).performClick();
		assertTrue(h.idleUntil(() -> iconOf(R.id.btnPause) == R.drawable.ic_play, 10000));
		// While paused the game process is stopped, shown as 'T' in its stat line.
		assertEquals('T', gameState());
		main().findViewById(R.id.btnPause).performClick();
		assertTrue(h.idleUntil(() -> iconOf(R.id.btnPause) == R.drawable.ic_pause, 10000));
		// Resuming leaves the score as it was.
		assertEquals(1301, h.gameScore());

		ListView list = main().findViewById(R.id.list);
		int before = rows().size();
		list.getAdapter().getView(0, null, list).findViewById(R.id.btnDelete).performClick();
		List<String> after = waitRows(rs -> !rs.get(0).contains(score));
		// Deleting the score's row either shortens the list by one or, if it was the only row,
		// leaves the no-data row.
		assertTrue(after.size() == before - 1 || after.equals(Arrays.asList(str(R.string.str_no_data))));
	}
}
