/*
 * Runs the memory editor against the live game process. Each test starts the app through
 * AppHarness, attaches the session to the game, passes the trial message and opens the editor at a
 * chosen address. It then checks the values shown against the game's own memory, read from /proc
 * or asked of the game through its standard input and output. Reads and writes go through the
 * engine in the background, so checks poll with idleUntil. filterDump is tested separately on a
 * bare view with hand-written maps lines.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/** The memory editor over the game: view, go to, edits, dump and back. */
@RunWith(RobolectricTestRunner.class)
public class MemoryEditorTest {
	private AppHarness h;
	private File folder;

	@After
	public void tearDown() throws Exception {
		if (h != null) {
			h.close();
		}
		if (folder != null) {
			new ProcessBuilder("rm", "-rf", folder.getPath()).start().waitFor();
		}
	}

	/** Starts the game, picks it as the target and shows the trial message of Tools ▸ Memory editor. */
	private GkMainView attach(int score) throws Exception {
		h = AppHarness.start(score);
		GkMainView main = (GkMainView) h.screen();
		main.onAction(1);
		h.idle();
		// The harness lists the game as the only running process, so the first row is the game.
		h.pick(0);
		// Attaching is done once the title shows the game's pid in brackets.
		assertTrue(h.idleUntil(() -> h.title().contains("[" + h.gamePid + "]"), 10000));
		main.onAction(302);
		h.idle();
		assertTrue(texts(h.dialog()).contains(h.app.getString(R.string.str_trial_version)));
		h.dialog().dismiss();
		return main;
	}

	/** Attaches, then opens the editor at address as the passed check does. */
	private GkMemoryView open(int score, int address) throws Exception {
		attach(score);
		h.frame.showMemoryEditor(address);
		h.idle();
		return (GkMemoryView) h.screen();
	}

	private static String texts(android.app.Dialog d) {
		return AppHarness.texts(d.getWindow().getDecorView()).trim();
	}

	private String field(GkMemoryView v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private void waitField(GkMemoryView v, int id, String text) {
		// Values arrive from the engine in the background, so the field is polled for up to ten
		// seconds; the failure message shows what the field held instead.
		assertTrue("field shows " + field(v, id) + ", not " + text,
				h.idleUntil(() -> field(v, id).equals(text), 10000));
	}

	private int score() {
		try {
			return h.gameScore();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void viewShowsTheGamesValueAtTheAddress() throws Exception {
		int at = AppHarness.symbol("score");
		GkMemoryView v = open(1234, at);
		// 1234 is 0x04D2: the dword and the word both read 1234, while the byte holds only 0xD2,
		// 210.
		waitField(v, R.id.textDWORD, "D:1234");
		assertEquals("W:1234", field(v, R.id.textWORD));
		assertEquals("B:" + (1234 & 0xff), field(v, R.id.textBYTE));
		assertTrue(v.findViewById(R.id.textDWORD).isEnabled());
	}

	/** The game's readable regions below 4 GiB as {start, end}, in address order. */
	private List<long[]> regions() throws Exception {
		List<long[]> out = new ArrayList<long[]>();
		for (String l : Files.readAllLines(new File("/proc/" + h.gamePid + "/maps").toPath())) {
			// Each maps line begins with start-end in hex; both are parsed unsigned because 64-bit
			// addresses can exceed Long.MAX_VALUE.
			String[] se = l.substring(0, l.indexOf(' ')).split("-");
			long s = Long.parseUnsignedLong(se[0], 16), e = Long.parseUnsignedLong(se[1], 16);
			// Only regions that end at or below 4 GiB are kept, because gotoAddress takes an int,
			// and only those whose permission field starts with r.
			if (e > 0 && e <= 0x100000000L && l.charAt(l.indexOf(' ') + 1) == 'r') {
				out.add(new long[] { s, e });
			}
		}
		return out;
	}

	@Test
	public void pageCacheJoinsPagesAndLeavesUnreadableOnesEmpty() throws Exception {
		GkMemoryView v = open(1234, 0);
		List<long[]> r = regions();
		int i = 0;
		// Finds the first region whose end is the next region's start, so two readable pages meet
		// there.
		while (r.get(i)[1] != r.get(i + 1)[0]) {
			i++;
		}
		// A dword whose halves lie on two readable pages.
		long at = r.get(i)[1] - 2;
		byte[] b = new byte[4];
		// The expected bytes come straight from the game's /proc mem file, not through the engine.
		try (RandomAccessFile mem = new RandomAccessFile("/proc/" + h.gamePid + "/mem", "r")) {
			mem.seek(at);
			mem.readFully(b);
		}
		v.gotoAddress((int) at);
		// The shown dword must equal those four bytes read little-endian, which needs both pages
		// joined.
		waitField(v, R.id.textDWORD, "D:" + ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt());

		// A dword running into an unmapped page: its byte shows, the wider fields stay empty.
		while (i + 1 < r.size() && r.get(i)[1] == r.get(i + 1)[0]) {
			i++;
		}
		// Skipping the run of touching regions reaches a region that no kept region follows
		// directly; its last byte is readable, but the three bytes after it lie outside it.
		v.gotoAddress((int) (r.get(i)[1] - 1));
		// The byte field turning enabled marks the read as done before the wider fields are
		// checked.
		assertTrue(h.idleUntil(() -> v.findViewById(R.id.textBYTE).isEnabled(), 10000));
		assertEquals("W:", field(v, R.id.textWORD));
		assertFalse(v.findViewById(R.id.textDWORD).isEnabled());
		assertFalse(v.findViewById(R.id.textFloat).isEnabled());
	}

	@Test
	public void filterDumpKeepsWritableOrNotSystemOrNotAndNeverDevZero() {
		// The view is built outside the window and fed lines directly through dumpLines.
		GkMemoryView v = new GkMemoryView(RuntimeEnvironment.getApplication());
		String ro = "00400000-00401000 r--p 00000000 08:01 12 /work/game";
		String rw = "00404000-00405000 rw-p 00003000 08:01 12 /work/game";
		String sysRw = "40000000-40001000 rw-p 00000000 1f:00 7 /system/lib/libc.so";
		String sysRo = "40001000-40002000 r-xp 00001000 1f:00 7 /system/lib/libc.so";
		String zero = "50000000-50001000 rw-s 00000000 00:05 9 /dev/zero (deleted)";
		v.dumpLines.addAll(Arrays.asList(ro, rw, sysRw, sysRo, zero, "00405000-00406000 rw-p 00000000 00:00 0"));
		// dst starts with a stale entry to show that each call clears it before filling it with
		// the result.
		LinkedList dst = new LinkedList(Arrays.asList("old"));
		// The first flag selects lines with w in their permissions and the second selects lines
		// under /system, each as an exact match. Writable non-system gives the game's rw line and
		// the anonymous rw line, and leaves out the /dev/zero mapping although it is rw.
		assertArrayEquals(new String[] { rw, "00405000-00406000 rw-p 00000000 00:00 0" },
				v.filterDump(true, false, dst));
		assertEquals(Arrays.asList(rw, "00405000-00406000 rw-p 00000000 00:00 0"), dst);
		assertArrayEquals(new String[] { ro }, v.filterDump(false, false, dst));
		assertArrayEquals(new String[] { sysRw }, v.filterDump(true, true, dst));
		assertArrayEquals(new String[] { sysRo }, v.filterDump(false, true, dst));
		// dst ends up holding only the last call's result.
		assertEquals(Arrays.asList(sysRo), dst);
	}

	@Test
	public void goToAddressFromMenuMovesThere() throws Exception {
		GkMemoryView v = open(777, 0);
		v.findViewById(R.id.btnHexMenu).performClick();
		h.idle();
		h.pick(h.app.getString(R.string.str_goto_address));
		// The address is typed in hex, and the cursor lands exactly on it.
		h.field().setText(Integer.toHexString(AppHarness.symbol("score")));
		h.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(AppHarness.symbol("score"), v.hexView.getCursorOffset());
		waitField(v, R.id.textDWORD, "D:777");
	}

	@Test
	public void valueDialogAndKeypadWriteIntoTheGame() throws Exception {
		GkMemoryView v = open(1234, AppHarness.symbol("score"));
		waitField(v, R.id.textDWORD, "D:1234");
		// Clicking the dword field opens a value dialog. The value written must reach the game,
		// which is checked by asking the game for its score.
		v.findViewById(R.id.textDWORD).performClick();
		h.idle();
		AppHarness.find(h.dialog().getWindow().getDecorView(), EditText.class).setText("4321");
		h.press(DialogInterface.BUTTON_POSITIVE);
		waitField(v, R.id.textDWORD, "D:4321");
		assertEquals(4321, h.gameScore());

		// 4321 is 0x10E1: keys 5 and 6 on the low byte make 0x1056.
		v.findViewById(R.id.btnHex5).performClick();
		v.findViewById(R.id.btnHex6).performClick();
		// The keypad write goes through the engine in the background, so the game's score is
		// polled.
		assertTrue(h.idleUntil(() -> score() == 0x1056, 10000));
		// The cursor moved on a byte; the page read again shows the new score there.
		v.gotoAddress(AppHarness.symbol("score"));
		h.idle();
		assertEquals("D:" + 0x1056, field(v, R.id.textDWORD));
	}

	@Test
	public void memoryDumpWritesChosenRangesAndMaps() throws Exception {
		GkMemoryView v = open(1234, 0);
		folder = Files.createTempDirectory("h7dump").toFile();
		v.findViewById(R.id.btnHexMenu).performClick();
		h.idle();
		h.pick(h.app.getString(R.string.str_memory_dump));
		// The region list loads in the background; the dialog's writable checkbox shows up once
		// the list is built.
		assertTrue(h.idleUntil(() -> h.dialog().findViewById(R.id.chkWritable) != null, 10000));
		ListView list = h.dialog().findViewById(R.id.listView1);
		int writable = list.getAdapter().getCount();
		assertTrue(writable > 0);
		// In a maps line with eight-digit addresses, start-end and a space take 18 characters, so
		// index 19 is the w of the permissions. With the box checked the first row is writable;
		// unchecked, it is not.
		assertTrue(list.getAdapter().getItem(0).toString().charAt(19) == 'w');
		((CheckBox) h.dialog().findViewById(R.id.chkWritable)).setChecked(false);
		assertTrue(list.getAdapter().getItem(0).toString().charAt(19) != 'w');
		((CheckBox) h.dialog().findViewById(R.id.chkWritable)).setChecked(true);
		// Select all checks every row of the writable list.
		h.dialog().findViewById(R.id.btnSelectAll).performClick();
		assertEquals(writable, list.getCheckedItemCount());
		h.dialog().findViewById(R.id.btnOk).performClick();
		h.idle();

		// The folder chooser starts at /: walk to the folder as a user taps rows.
		ListView files = h.dialog().findViewById(R.id.listFbFile);
		// Each path part is found by the row whose file name matches it and is tapped, walking
		// from / into the temp folder.
		for (String name : folder.getPath().substring(1).split("/")) {
			int row = 0;
			while (!name.equals(((TextView) files.getAdapter().getView(row, null, files)
					.findViewById(R.id.txtFileName)).getText().toString())) {
				row++;
			}
			shadowOf(files).performItemClick(row);
		}
		// Confirming dumps into the chosen folder; the done toast can take a while because each
		// range is read from the game.
		h.press(DialogInterface.BUTTON_POSITIVE);
		String done = h.app.getString(R.string.str_done);
		assertTrue(h.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()), 20000));
		File out = new File(folder, AppHarness.GAME_PACKAGE);
		String maps = new String(Files.readAllBytes(new File(out, "maps.txt").toPath()));
		// The output is a folder named after the game's package, holding one .bin per checked
		// range plus maps.txt, hence writable + 1 entries.
		assertEquals(writable + 1, out.list().length);
		String first = list.getAdapter().getItem(0).toString();
		assertTrue(maps.contains(first));
		// Each range file is named after the line's first 17 characters, the start-end pair, as in
		// 00400000-00401000.bin.
		assertTrue(new File(out, first.substring(0, 17) + ".bin").isFile());
	}

	@Test
	public void backAndMenuBackReturnToMainScreen() throws Exception {
		open(1234, 0);
		// Back is sent as a down and an up event through the frame, the pair a key press delivers.
		h.frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		h.frame.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		h.idle();
		assertTrue(h.screen() instanceof GkMainView);

		h.frame.showMemoryEditor(0);
		h.idle();
		h.screen().findViewById(R.id.btnHexMenu).performClick();
		h.idle();
		// The menu's Back row also leads to the main screen.
		h.pick(h.app.getString(R.string.str_back));
		assertTrue(h.screen() instanceof GkMainView);
	}
}
