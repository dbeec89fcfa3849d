/*
 * Exercises the main screen's jobs on results and the stored list: searching, tapping rows into
 * the value dialog, storing and locking, adding addresses, search items, deleting, list files,
 * modify-all and long press. attach() starts the harness with SCORE, picks the first process and
 * caches the main view and the session's MemoryResults in main and data, so most helpers need it
 * called first. ValuesRulesTest builds its own instance and reuses these fields and helpers.
 * Checks poll the main looper through until and idleUntil, with 10 s or 20 s limits, and never
 * sleep.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.mc1.scanner.access.MemoryAccessor;

/** The main screen's jobs on results and the stored list, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ValuesTest {
	/**
	 * The value the harness is started with. The "D" suffix searches for it as a dword, which the
	 * value dialog then shows as its type.
	 */
	static final int SCORE = 7654321;
	static final int OK = DialogInterface.BUTTON_POSITIVE;
	/**
	 * h, main and data are set by attach(). The keypad test sets only h and main.
	 */
	AppHarness h;
	GkMainView main;
	MemoryResults data;

	@After
	public void tearDown() {
		if (h != null) {
			h.close();
		}
	}

	/**
	 * Eight uppercase hex digits, zero-padded, as in the list rows and the copied address:
	 * 0x404038 gives "00404038".
	 */
	static String hex(int a) {
		return String.format("%08X", a);
	}

	String s(int id) {
		return h.app.getString(id);
	}

	/** Starts the app and picks the game in the process picker. */
	void attach() throws Exception {
		h = AppHarness.start(SCORE);
		main = (GkMainView) h.screen();
		data = h.session().getDataSource();
		main.onAction(1);
		h.pick(0);
		// Attaching counts as done once the window title names the game.
		assertTrue(until(() -> h.title().contains(AppHarness.GAME_LABEL)));
	}

	/** Types text in the search field and searches. */
	void search(String text) {
		((EditText) main.findViewById(R.id.editValue)).setText(text);
		click(R.id.btnSearch);
		// Allows up to 20 s for the first result, because a first search scans the target's
		// memory.
		assertTrue(h.idleUntil(() -> data.values.size() > 0, 20000));
	}

	void click(int id) {
		main.findViewById(id).performClick();
		h.idle();
	}

	/** Taps the row of the main list that holds address. */
	void tap(int address) {
		ListView lv = main.findViewById(R.id.list);
		int i = 0;
		// Skips rows that are not MemoryValue. The address must be listed, since the loop has no
		// end check.
		while (!(lv.getAdapter().getItem(i) instanceof MemoryValue) || ((MemoryValue) lv.getAdapter().getItem(i)).address != address) {
			i++;
		}
		shadowOf(lv).performItemClick(i);
		h.idle();
	}

	<T extends View> T dlg(int id) {
		// Looks in the dialog currently shown. The generic return lets callers use the view as an
		// EditText or a Spinner.
		return h.dialog().findViewById(id);
	}

	/** Fills the value dialog and presses OK. */
	void apply(String value, int operation, String name) {
		((EditText) dlg(R.id.editDlgValue)).setText(value);
		((Spinner) dlg(R.id.spinnerDlgOperation)).setSelection(operation);
		((EditText) dlg(R.id.editDlgName)).setText(name);
		// The operation positions as the tests use them: 0 modifies only, 1 stores, and 2 stores
		// and locks.
		h.press(OK);
	}

	boolean gameHas(int score) {
		// Polls the game's real score for up to 10 s. An exception from gameScore is rethrown as
		// an AssertionError, so it fails the test instead of counting as false.
		return h.idleUntil(() -> {
			try {
				return h.gameScore() == score;
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		}, 10000);
	}

	/** What the rows of the main list show, one line each. */
	String list() {
		ListView lv = main.findViewById(R.id.list);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Builds each row afresh with getView and joins its texts with spaces, one row per
			// line, so checks can match across columns.
			sb.append(AppHarness.texts(lv.getAdapter().getView(i, null, lv)).replace('\n', ' ')).append('\n');
		}
		return sb.toString();
	}

	boolean until(java.util.function.BooleanSupplier c) {
		return h.idleUntil(c, 10000);
	}

	boolean listShows(String text) {
		return until(() -> list().contains(text));
	}

	String message() {
		return AppHarness.texts(h.dialog().getWindow().getDecorView());
	}

	void menu(String... rows) {
		click(R.id.btnMenu);
		for (String r : rows) {
			h.pick(r);
		}
	}

	void idleFor(long ms) {
		// Advances the main looper's clock by ms and runs everything due, so timer work such as
		// the lock fires without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Taps the key labelled text under v. */
	static boolean key(View v, String text) {
		// Searches depth-first. The first TextView whose text equals the label is clicked and ends
		// the search; if none matches, the result is false.
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (key(((ViewGroup) v).getChildAt(i), text)) {
				return true;
			}
		}
		return false;
	}

	/** Taps the rows of the file chooser named. */
	void browse(String... names) {
		for (String name : names) {
			ListView lv = dlg(R.id.listFbFile);
			int i = 0;
			// Row texts start with the file name followed by a newline, so "tmp" cannot match a
			// longer name.
			while (!AppHarness.texts(lv.getAdapter().getView(i, null, lv)).startsWith(name + "\n")) {
				i++;
			}
			shadowOf(lv).performItemClick(i);
			h.idle();
		}
	}

	/** Holds a finger on the first row until the long press fires. */
	void longPress() {
		// Lays the frame out at 480×800 first; without a layout the list has no child rows to
		// touch.
		int exactly = View.MeasureSpec.EXACTLY;
		h.frame.measure(View.MeasureSpec.makeMeasureSpec(480, exactly), View.MeasureSpec.makeMeasureSpec(800, exactly));
		h.frame.layout(0, 0, 480, 800);
		ListView lv = main.findViewById(R.id.list);
		// 5 px below the top of the first visible row, so the touch lands inside it.
		float y = lv.getChildAt(0).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Holds for twice the long-press timeout, so the long press fires before the up event
		// arrives.
		idleFor(2 * ViewConfiguration.getLongPressTimeout());
		lv.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 10, y, 0));
		h.idle();
	}

	/**
	 * Modifies a dword through the tap dialog; a float row is licence-gated, so its dialog is then
	 * opened directly.
	 */
	@Test
	public void tapModifiesTheGameAndFloatNeedsLicence() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		tap(score);
		assertTrue(message().contains(hex(score)));
		assertTrue(message().contains(s(R.string.str_data_type_dword)));
		// The dialog shows the current value unsigned at width 4, through
		// MemoryAccessor.formatUnsigned.
		assertEquals(MemoryAccessor.formatUnsigned(SCORE, 4), ((EditText) dlg(R.id.editDlgValue)).getText().toString());
		apply("9999", 0, "");
		assertTrue(gameHas(9999));

		int speed = AppHarness.symbol("speed");
		// Type 8 is float, and the speed field lists as 1.5.
		main.engine.addAddress(speed, 8);
		assertTrue(listShows("1.5"));
		tap(speed);
		assertTrue(message().contains(s(R.string.str_trial_version)));
		// behind the check: the dialog onItemClick opens
		ModifyValueDialog d = new ModifyValueDialog(main);
		d.setTarget(data.values.get(1), 0, "");
		d.showValueDialog(main.getContext(), true);
		assertEquals("1.5", ((EditText) dlg(R.id.editDlgValue)).getText().toString());
		apply("2.25", 0, "");
		// The float text is applied, and the list then shows 2.25.
		assertTrue(listShows("2.25"));
	}

	@Test
	public void storeMovesTheResultToTheStoredListShowingCurrentValues() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		tap(score);
		apply(Integer.toString(SCORE), 1, "Score");
		// Storing (operation 1) moves the only result out of the results list.
		assertTrue(until(() -> data.values.isEmpty()));
		click(R.id.btnSwitch);
		// Switching to the stored list hides the search panel.
		assertEquals(View.GONE, main.findViewById(R.id.layoutSearch).getVisibility());
		assertTrue(listShows("Score " + hex(score) + " " + SCORE));
		h.setGameScore(4321);
		click(R.id.btnSwitch);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutSearch).getVisibility());
		click(R.id.btnSwitch);
		// Switching away and back rereads the game, so the stored row shows the value set through
		// setGameScore.
		assertTrue(listShows(" 4321 "));
	}

	@Test
	public void storeAndLockRewritesTheValueUntilUnlocked() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		tap(score);
		// Store and lock. After the game is set to 1, 500 ms of looper time is enough for the lock
		// to write 5000 back.
		apply("5000", 2, "Score");
		assertTrue(gameHas(5000));
		h.setGameScore(1);
		idleFor(500);
		assertTrue(gameHas(5000));

		click(R.id.btnSwitch);
		assertTrue(until(() -> data.findCandidate(score).value == 5000));
		tap(score);
		// The stored entry reopens with its lock operation selected.
		assertEquals(2, ((Spinner) dlg(R.id.spinnerDlgOperation)).getSelectedItemPosition());
		// Operation 1 keeps the entry stored but ends the lock.
		apply("6000", 1, "Score");
		assertTrue(gameHas(6000));
		h.setGameScore(1);
		// 2 s is well past the lock interval, so any lock still running would have written 6000
		// again.
		idleFor(2000);
		// the stored list reads the game again: no lock wrote since
		click(R.id.btnSwitch);
		click(R.id.btnSwitch);
		assertTrue(until(() -> data.findCandidate(score).value == 1));
		assertEquals(1, h.gameScore());
	}

	@Test
	public void keypadAndSymbolKeysEditTheValue() throws Exception {
		// Does not attach, since the keypad only edits the search field.
		h = AppHarness.start(SCORE);
		main = (GkMainView) h.screen();
		EditText v = main.findViewById(R.id.editValue);
		v.setText("");
		click(R.id.btnOne);
		click(R.id.btnTwo);
		click(R.id.btnThree);
		click(R.id.btnBackspace);
		click(R.id.btnSymbol);
		// Symbol keys append their label, giving "12" + "D" + ":" after Backspace removed the 3.
		key(h.dialog().getWindow().getDecorView(), "D");
		key(h.dialog().getWindow().getDecorView(), ":");
		assertEquals("12D:", v.getText().toString());
		// The keyboard button toggles the keypad layout between gone and visible.
		click(R.id.btnKeyboard);
		assertEquals(View.GONE, main.findViewById(R.id.layoutKeyboard).getVisibility());
		click(R.id.btnKeyboard);
		assertEquals(View.VISIBLE, main.findViewById(R.id.layoutKeyboard).getVisibility());
	}

	@Test
	public void addPutsAHexAddressInTheResultsOrTheStoredList() throws Exception {
		attach();
		int speed = AppHarness.symbol("speed");
		int score = AppHarness.symbol("score");
		// Add first offers a hex address or a search item; row 0 takes an address.
		click(R.id.btnAdd);
		assertEquals(Arrays.asList(s(R.string.str_add_hex_address), s(R.string.str_add_search_item)), h.rowTexts());
		h.pick(0);
		h.field().setText(Integer.toHexString(speed + 2));
		h.press(OK);
		// two past a multiple of four: a word or a byte
		assertEquals(Arrays.asList(s(R.string.str_data_type_word), s(R.string.str_data_type_byte)), h.rowTexts());
		h.dialog().dismiss();
		click(R.id.btnAdd);
		h.pick(0);
		h.field().setText(Integer.toHexString(speed));
		h.press(OK);
		// An address on a multiple of four offers all four types, and picking float lists the
		// value as 1.5 F.
		assertEquals(4, h.rowTexts().size());
		h.pick(s(R.string.str_data_type_float));
		assertTrue(listShows(hex(speed) + " 1.5 F"));

		// On the stored list, Add skips the choice and asks for the address straight away.
		click(R.id.btnSwitch);
		click(R.id.btnAdd);
		h.field().setText(Integer.toHexString(score));
		h.press(OK);
		h.pick(s(R.string.str_data_type_dword));
		assertTrue(listShows(hex(score) + " " + SCORE + " D"));
	}

	@Test
	public void searchItemsAreAddedSwitchedAndDeleted() throws Exception {
		attach();
		search(SCORE + "D");
		click(R.id.btnAdd);
		// Row 1, adding a search item, is licence-gated.
		h.pick(1);
		assertTrue(message().contains(s(R.string.str_trial_version)));
		// behind the check: the name dialog's handler
		new SearchItemNameHandler(main, 1).onTextEntered("Second ");
		Spinner items = main.findViewById(R.id.itemList);
		assertTrue(until(() -> data.values.isEmpty()));
		assertEquals(2, items.getCount());
		// The trailing space is trimmed, and the new item becomes selected with no results.
		assertEquals("Second", items.getSelectedItem());
		items.setSelection(0);
		// Each item keeps its own results: item 0 still holds the one score result.
		assertTrue(until(() -> data.values.size() == 1));
		items.setSelection(1);
		assertTrue(until(() -> data.values.isEmpty()));
		// With the empty item selected, Delete asks to delete the search item. Only the first item
		// is left, with its result back.
		click(R.id.btnDelete);
		assertTrue(message().contains(s(R.string.str_query_delete_search_item)));
		h.press(OK);
		assertTrue(until(() -> items.getCount() == 1 && data.values.size() == 1));
	}

	@Test
	public void deleteClearsResultsOrStoredList() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		// With results shown, Delete asks to clear the results.
		click(R.id.btnDelete);
		assertTrue(message().contains(s(R.string.str_query_delete_items)));
		h.press(OK);
		assertTrue(listShows(s(R.string.str_no_data)));

		search(SCORE + "D");
		tap(score);
		apply(Integer.toString(SCORE), 1, "Score");
		click(R.id.btnSwitch);
		assertTrue(listShows("Score"));
		// On the stored list, the same button clears the stored entries.
		click(R.id.btnDelete);
		h.press(OK);
		assertTrue(list().contains(s(R.string.str_no_data)));
	}

	@Test
	public void saveClearAndLoadTheStoredList() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		tap(score);
		apply(Integer.toString(SCORE), 1, "Score");
		click(R.id.btnSwitch);
		// The directory is created under /tmp, so the chooser reaches it by tapping "tmp" and then
		// its name.
		File dir = Files.createTempDirectory(Paths.get("/tmp"), "h5list").toFile();
		menu("Tools", "Save list");
		browse("tmp", dir.getName());
		// The first OK picks the directory and the second accepts the suggested name Game.lst.
		h.press(OK);
		assertEquals("Game.lst", h.field().getText().toString());
		h.press(OK);
		// A list file holds the package line and then one "type:address name" line per entry.
		assertEquals(Arrays.asList(AppHarness.GAME_PACKAGE, "4:" + hex(score) + " Score"),
				Files.readAllLines(new File(dir, "Game.lst").toPath()));

		menu("Tools", "Clear stored list");
		assertTrue(list().contains(s(R.string.str_no_data)));
		menu("Tools", "Load list");
		browse("tmp", dir.getName(), "Game.lst");
		assertTrue(listShows("Score " + hex(score) + " " + SCORE));

		// A file for another package is refused with the wrong-package message, and an empty file
		// with the exception message.
		Files.write(new File(dir, "other.lst").toPath(), "cn.other\n4:00404038 X\n".getBytes());
		Files.write(new File(dir, "empty.lst").toPath(), new byte[0]);
		menu("Tools", "Load list");
		browse("other.lst");
		assertTrue(message().contains(s(R.string.str_wrong_package)));
		menu("Tools", "Load list");
		browse("empty.lst");
		assertTrue(message().contains(s(R.string.str_exception_found)));
	}

	@Test
	public void modifyAllValuesNeedsLicenceAndWritesEveryResult() throws Exception {
		attach();
		search(SCORE + "D");
		menu("Tools", "Modify all values");
		assertTrue(message().contains(s(R.string.str_trial_version)));
		// behind the check
		cn.mc1.common.Dialogs.showNumberInput(main.getContext(), "", 0, new DelayedUpdateHandler(main));
		h.field().setText("4321");
		h.press(OK);
		// The value is written to the game and appears in the list.
		assertTrue(gameHas(4321));
		assertTrue(listShows(" 4321 "));
	}

	@Test
	public void longPressCopiesTheAddressOrOpensTheMemoryEditor() throws Exception {
		attach();
		search(SCORE + "D");
		int score = AppHarness.symbol("score");
		longPress();
		h.pick(s(R.string.str_copy_address));
		ClipboardManager cm = (ClipboardManager) h.app.getSystemService(ClipboardManager.class);
		// Copy address puts the address on the clipboard as eight hex digits.
		assertEquals(hex(score), cm.getPrimaryClip().getItemAt(0).getText().toString());
		longPress();
		h.pick(s(R.string.str_edit_memory));
		assertTrue(message().contains(s(R.string.str_trial_version)));
		// behind the check
		main.viewHost.showMemoryEditor(score);
		assertTrue(until(() -> AppHarness.texts(h.screen()).contains("D:" + SCORE)));
	}
}
