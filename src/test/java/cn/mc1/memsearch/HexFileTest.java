/*
 * Runs the hex file editor end to end inside the full app. Each test starts the app and game
 * through AppHarness and reaches the editor past the trial gate. It walks the file chooser row by
 * row from / to a fresh copy of DATA under /tmp/hex6, then taps keypad buttons, value fields and
 * menu rows, and checks the bytes in the model and on disk. tearDown closes the harness so the
 * engine and game do not outlive a test.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The hex file editor, from Tools ▸ Hex editor through the file chooser to its edits. */
@RunWith(RobolectricTestRunner.class)
public class HexFileTest {
	/**
	 * Twelve bytes laid out for the checks: 00 00 80 3F at offset 0 reads as float 1.0, 'A' 'B' at
	 * offset 4 is 16961 as a little-endian word, and DE AD appears twice, at 6 and at 9.
	 */
	private static final byte[] DATA = { 0, 0, (byte) 0x80, 0x3F, 'A', 'B', (byte) 0xDE, (byte) 0xAD, 7,
			(byte) 0xDE, (byte) 0xAD, 9 };
	private AppHarness h;
	private GkHexFileView v;

	@After
	public void tearDown() {
		if (h != null) {
			h.close();
		}
	}

	/** The file /tmp/hex6/name/data.bin holding DATA. */
	private static File dataFile(String name) throws Exception {
		// Each test uses its own folder name and rewrites the file on every run, so edits from an
		// earlier run never carry over.
		File dir = new File("/tmp/hex6/" + name);
		dir.mkdirs();
		File f = new File(dir, "data.bin");
		Files.write(f.toPath(), DATA);
		return f;
	}

	/** Starts the app, finds Tools ▸ Hex editor gated, then shows the editor behind the check. */
	private void startEditor() throws Exception {
		h = AppHarness.start(10);
		h.frame.findViewById(R.id.btnMenu).performClick();
		h.idle();
		h.pick(h.app.getString(R.string.str_menu_tools));
		h.pick(h.app.getString(R.string.str_menu_hex_editor));
		assertTrue(shown().contains(h.app.getString(R.string.str_trial_version)));
		h.frame.showHexEditor();
		h.idle();
		v = (GkHexFileView) h.screen();
	}

	/** Walks the open chooser from "/" to f as a user taps. */
	private void openFile(File f) throws Exception {
		startEditor();
		assertEquals("/", chooserPath());
		// The leading slash is dropped so that split yields only the folder names and the file
		// name, each tapped in turn from the root.
		for (String part : f.getPath().substring(1).split("/")) {
			tap(part);
		}
	}

	/**
	 * The chooser's list is the first ListView found in the last dialog's window.
	 */
	private ListView chooserList() {
		return AppHarness.find(h.dialog().getWindow().getDecorView(), ListView.class);
	}

	private String chooserPath() {
		return ((TextView) h.dialog().findViewById(R.id.txtFbCurDir)).getText().toString();
	}

	/** Name, size and date of each row of the chooser. */
	private List<String> rows() {
		List<String> out = new ArrayList<String>();
		ListView lv = chooserList();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// A row's texts are joined with |, giving data.bin|12|date for a file and tmp|date for
			// a folder.
			out.add(AppHarness.texts(lv.getAdapter().getView(i, null, lv)).trim().replace('\n', '|'));
		}
		return out;
	}

	private void tap(String name) {
		List<String> r = rows();
		for (int i = 0; i < r.size(); i++) {
			// Matching the whole text, or the name followed by |, keeps a name from matching a
			// longer one that starts with it.
			if (r.get(i).equals(name) || r.get(i).startsWith(name + "|")) {
				shadowOf(chooserList()).performItemClick(i);
				h.idle();
				return;
			}
		}
		throw new AssertionError("no row " + name + " in " + r);
	}

	/** What the last dialog shows. */
	private String shown() {
		return AppHarness.texts(h.dialog().getWindow().getDecorView());
	}

	private void click(int id) {
		v.findViewById(id).performClick();
		h.idle();
	}

	private String field(int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Opens the hex menu and taps the row titled by id. */
	private void menu(int id) {
		// The row is picked by its shown text, so the order of the menu rows does not matter.
		click(R.id.btnHexMenu);
		h.pick(h.app.getString(id));
	}

	private List<String> menuRows() {
		click(R.id.btnHexMenu);
		// The menu is dismissed after it is read, so no dialog is left open for the next step.
		List<String> r = h.rowTexts();
		h.dialog().dismiss();
		return r;
	}

	private void type(String text) {
		// Fills the first text field of the last dialog and confirms it with the positive button.
		h.field().setText(text);
		h.press(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void chooserWalksFromRootAndOpensTheFile() throws Exception {
		File f = dataFile("open");
		startEditor();
		assertEquals("/", chooserPath());
		// At the root, the tmp folder row shows its name and a minute-precision date but no size.
		assertTrue(rows().toString(), rows().stream().anyMatch(r -> r.matches("tmp\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d")));
		tap("tmp");
		tap("hex6");
		assertEquals("/tmp/hex6", chooserPath());
		tap("..");
		assertEquals("/tmp", chooserPath());
		tap("hex6");
		tap("open");
		// Inside /tmp/hex6/open, data.bin is the second row and shows its 12-byte size.
		assertTrue(rows().toString(), rows().get(1).matches("data.bin\\|12\\|\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		tap("data.bin");
		// Tapping a file closes the chooser and loads it at offset 0: byte 0, word 0 from bytes 0
		// and 1, and dword 0x3F800000, which is 1065353216 and, as a float, 1.0.
		assertFalse(h.dialog().isShowing());
		assertEquals("B:0", field(R.id.textBYTE));
		assertEquals("W:0", field(R.id.textWORD));
		assertEquals("D:1065353216", field(R.id.textDWORD));
		assertEquals("F:1.0", field(R.id.textFloat));
	}

	@Test
	public void keypadAndValueFieldsEditLittleEndian() throws Exception {
		openFile(dataFile("edit"));
		// An unchanged file offers no save row.
		assertFalse(menuRows().contains(h.app.getString(R.string.str_menu_save)));
		// Keys 1 and F fill both nibbles of byte 0, giving 0x1F, and move the cursor to offset 1.
		click(R.id.btnHex1);
		click(R.id.btnHexF);
		assertEquals(0x1F, v.model.buffer[0]);
		assertEquals(1, v.hexControl.getCursorOffset());
		// The word at offset 1 is 00 80, which reads little-endian as 0x8000 = 32768; the dialog
		// opens with that value.
		click(R.id.textWORD);
		assertEquals("32768", h.field().getText().toString());
		// 4660 is 0x1234, stored low byte first as 34 12 at offsets 1 and 2.
		type("4660");
		assertEquals("W:4660", field(R.id.textWORD));
		assertArrayEquals(new byte[] { 0x1F, 0x34, 0x12, 0x3F }, Arrays.copyOf(v.model.buffer, 4));
		click(R.id.textFloat);
		// 1.5 as a float is 0x3FC00000, so offsets 1 to 4 become 00 00 C0 3F; this overwrites the
		// 'A' at 4, and the 'B' at 5 stays.
		type("1.5");
		assertArrayEquals(new byte[] { 0x1F, 0, 0, (byte) 0xC0, 0x3F, 'B' },
				Arrays.copyOf(v.model.buffer, 6));
		assertTrue(menuRows().contains(h.app.getString(R.string.str_menu_save)));
	}

	@Test
	public void saveSaveAsAndLeavingWithChanges() throws Exception {
		File f = dataFile("save");
		openFile(f);
		// Key 5 sets the high nibble of byte 0, so 0x00 becomes 0x50; Save writes it to disk and
		// removes the save row.
		click(R.id.btnHex5);
		menu(R.string.str_menu_save);
		assertEquals(0x50, Files.readAllBytes(f.toPath())[0]);
		assertFalse(menuRows().contains(h.app.getString(R.string.str_menu_save)));

		click(R.id.btnHex6); // low nibble of byte 0, then byte 1
		menu(R.string.str_menu_save_as);
		// Save as opens the chooser in the current file's folder, and confirming it asks for a
		// name that starts filled with the current one.
		assertEquals("/tmp/hex6/save", chooserPath());
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("data.bin", h.field().getText().toString());
		// copy.bin is deleted first so that no overwrite question comes up.
		File copy = new File(f.getParent(), "copy.bin");
		copy.delete();
		type("copy.bin");
		assertEquals(0x56, Files.readAllBytes(copy.toPath())[0]);
		// After Save as, the editor works on the new file.
		assertEquals(copy.getPath(), v.model.fileName);

		// Key 7 sets the high nibble of byte 1, so saving back over data.bin puts 0x70 there once
		// the overwrite question is confirmed.
		click(R.id.btnHex7);
		menu(R.string.str_menu_save_as);
		h.press(DialogInterface.BUTTON_POSITIVE);
		type("data.bin");
		assertTrue(shown().contains(h.app.getString(R.string.str_query_overwrite_file)));
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0x70, Files.readAllBytes(f.toPath())[1]);

		// A name the plain write and the root shell both fail on is reported.
		menu(R.string.str_menu_save_as);
		h.press(DialogInterface.BUTTON_POSITIVE);
		type("missing/x.bin");
		assertTrue(shown().contains(h.app.getString(R.string.str_save_failed)));

		// Key 8 leaves an unsaved change, so both Open and Back ask before leaving.
		click(R.id.btnHex8);
		menu(R.string.str_menu_open);
		assertTrue(shown().contains(h.app.getString(R.string.str_file_changed)));
		// Confirming goes on to the chooser in the file's folder; cancelling the chooser keeps the
		// editor open.
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("/tmp/hex6/save", chooserPath());
		h.press(DialogInterface.BUTTON_NEGATIVE);
		// Back is sent as a down and an up event through the frame's key dispatch.
		h.frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		h.idle();
		assertTrue(shown().contains(h.app.getString(R.string.str_file_changed)));
		assertTrue(h.screen() instanceof GkHexFileView);
		// Confirming the question leaves the editor for the main screen.
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(h.screen() instanceof GkMainView);
	}

	@Test
	public void goToAndSearchFromTheCursor() throws Exception {
		openFile(dataFile("search"));
		menu(R.string.str_menu_goto);
		// Go to 8 shows B:7, the value of DATA[8]; 8 means the same in hex or decimal.
		type("8");
		assertEquals("B:7", field(R.id.textBYTE));
		menu(R.string.str_menu_goto);
		// Search starts from the cursor, so the cursor is first moved back to 0.
		type("0");
		click(R.id.btnHexSearch);
		// DE AD is found first at 6, then at 9 by search-next; a third search-next finds nothing,
		// leaves the cursor at 9 and shows the not-found toast.
		type("DEAD");
		assertEquals(6, v.hexControl.getCursorOffset());
		click(R.id.btnHexSearchNext);
		assertEquals(9, v.hexControl.getCursorOffset());
		click(R.id.btnHexSearchNext);
		assertEquals(9, v.hexControl.getCursorOffset());
		assertEquals(h.app.getString(R.string.str_not_found), ShadowToast.getTextOfLatestToast());
		// The toast record is cleared so that the next check cannot pass on the earlier toast.
		ShadowToast.reset();
		click(R.id.btnHexSearch);
		type("BEEF");
		assertEquals(h.app.getString(R.string.str_not_found), ShadowToast.getTextOfLatestToast());
		menu(R.string.str_menu_goto);
		type("0");
		click(R.id.btnHexSearch);
		// The checkbox makes the text decimal: 16961 is 0x4241, searched as its little-endian
		// bytes 41 42, which are 'A' 'B' at offset 4.
		AppHarness.find(h.dialog().getWindow().getDecorView(), CheckBox.class).setChecked(true);
		type("16961");
		assertEquals(4, v.hexControl.getCursorOffset());
	}

	@Test
	public void asciiTableShowsWithNoFileOpen() throws Exception {
		startEditor();
		// Cancelling the chooser leaves the editor with no file open. Its menu then has three
		// rows, one of them the ASCII table, whose row for 0x41 shows A.
		h.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(3, menuRows().size());
		menu(R.string.str_menu_ascii_table);
		assertTrue(shown(), shown().contains(h.app.getString(R.string.str_ascii_table)) && shown().contains("41 A"));
	}
}
