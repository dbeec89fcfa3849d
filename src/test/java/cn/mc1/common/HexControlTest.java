/*
 * Drives LmHexControl with key presses, seeks and searches over a FileHexAdapter that holds eight
 * real bytes in a ten-byte buffer, and checks the adapter's reads, edits and saves. setUp builds a
 * fresh adapter and control before each test and records in told every offset the control reports,
 * so tests can check which byte an edit touched. The two spare bytes past size act as sentinels
 * that must stay untouched.
 */
package cn.mc1.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the hex control over a file's bytes: nibble edits, bounds, search and go to. */
@RunWith(RobolectricTestRunner.class)
public class HexControlTest {
	private FileHexAdapter file;
	private LmHexControl hex;
	private final List<Long> told = new ArrayList<Long>();

	@Before
	public void setUp() {
		file = new FileHexAdapter();
		// The buffer is longer than the file: only size bytes count.
		file.buffer = new byte[] { 0x01, 0x00, 0x00, (byte) 0x80, 0x12, 0x34, 0x12, 0x34, 0x55, 0x66 };
		file.size = 8;
		hex = new LmHexControl(RuntimeEnvironment.getApplication());
		// Only the offset argument of each report is recorded.
		hex.setAdapter(file, (ds, at) -> told.add(at));
	}

	/**
	 * Calls onKeyDown directly, so one call is one keystroke and no view focus is needed.
	 */
	private void key(int code) {
		hex.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void digitsReplaceOneNibbleAndMoveOnButStayOnTheLastByte() {
		// The cursor starts on the high nibble of byte 0, so A turns 0x01 into 0xA1 and moves only
		// to the low nibble; the offset stays 0.
		key(KeyEvent.KEYCODE_A);
		assertEquals(0xA1, file.getUnsignedByte(0).intValue());
		assertEquals(0, hex.getCursorOffset());
		// 5 fills the low nibble, so 0xA1 becomes 0xA5, and the cursor moves on to byte 1.
		key(KeyEvent.KEYCODE_5);
		assertEquals(0xA5, file.getUnsignedByte(0).intValue());
		assertEquals(1, hex.getCursorOffset());
		assertTrue(file.modified);
		// Left from the high nibble of byte 1 lands on the low nibble of byte 0, so F makes 0xAF.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_F);
		assertEquals(0xAF, file.getUnsignedByte(0).intValue());

		hex.seekTo(7);
		// On byte 7 (0x34), 9 gives 0x94 and 8 gives 0x98; 7 then gives 0x97 because the cursor
		// cannot step past the last byte.
		key(KeyEvent.KEYCODE_9);
		key(KeyEvent.KEYCODE_8);
		key(KeyEvent.KEYCODE_7);
		// The cursor stays on the low nibble of the last byte; bytes past size are never written.
		assertEquals(7, hex.getCursorOffset());
		assertEquals(0x97, file.getUnsignedByte(7).intValue());
		assertEquals(0x55, file.buffer[8]);
		assertEquals(Long.valueOf(7), told.get(told.size() - 1));
	}

	@Test
	public void readsAreLittleEndianAndStopAtTheSize() {
		// Bytes 01 00 00 80 read low byte first give 0x80000001, and 12 34 at offset 4 give
		// 0x3412.
		assertEquals(0x80000001, file.getUnsignedInt(0).intValue());
		assertEquals(0x3412, file.getUnsignedShort(4).intValue());
		assertEquals(0x34123412, file.getUnsignedInt(4).intValue());
		// A read that would need byte 8 or later returns null: the int at 5 needs bytes 5 to 8,
		// and the short at 7 needs bytes 7 and 8.
		assertNull(file.getUnsignedInt(5));
		assertNull(file.getUnsignedShort(7));
		assertNull(file.getUnsignedByte(8));
		assertNull(file.getUnsignedByte(-1));
		// A refused write returns false and leaves the modified flag clear.
		assertFalse(file.setByte(8, (byte) 1));
		assertFalse(file.modified);
	}

	@Test
	public void goToKeepsTheCursorInsideTheFile() {
		// Offsets past the end clamp to size - 1, here 7, and negative ones clamp to 0.
		hex.seekTo(100);
		assertEquals(7, hex.getCursorOffset());
		hex.seekTo(-3);
		assertEquals(0, hex.getCursorOffset());
		// A fresh adapter is accepted with a null listener.
		hex.setAdapter(new FileHexAdapter(), null);
		hex.seekTo(5);
		assertEquals(0, hex.getCursorOffset());
	}

	@Test
	public void searchStartsAtTheCursorAndNextLooksPastIt() {
		hex.seekTo(4);
		// A match that starts at the cursor counts, so 12 34 is found at 4 rather than skipped.
		hex.searchHex("1234", false);
		assertEquals(4, hex.getCursorOffset());
		// searchNext starts one byte past the cursor and finds the second 12 34 at 6.
		hex.searchNext();
		assertEquals(6, hex.getCursorOffset());
		// 34 55 lies partly past the size: not found, the cursor stays.
		hex.searchHex("3455", false);
		assertEquals(6, hex.getCursorOffset());
		hex.searchNext();
		assertEquals(6, hex.getCursorOffset());
		hex.seekTo(0);
		// A decimal number is searched as its little-endian bytes: 52 is 0x34.
		hex.searchHex("52", true);
		assertEquals(5, hex.getCursorOffset());
	}

	@Test
	public void drawsOffsetHexAndAsciiRows() {
		List<String> rows = new ArrayList<String>();
		// The control is laid out before it draws. The overridden drawText collects each string
		// instead of painting it, so the drawn row can be compared as text.
		hex.layout(0, 0, 1200, 300);
		hex.draw(new Canvas(Bitmap.createBitmap(1200, 300, Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				rows.add(text);
			}
		});
		// A short last row is padded so its ASCII part stays in its column.
		assertEquals(Arrays.asList("00000000  01 00 00 80 12 34 12 34 " + " ".repeat(25) + ".....4.4" + " ".repeat(8)),
				rows);
	}

	@Test
	public void saveWritesSizeBytesAndKeepsTheNameOnFailure() throws Exception {
		java.io.File f = java.io.File.createTempFile("hex6", ".bin");
		file.fileName = "/tmp/hex6-missing/a.bin";
		file.modified = true;
		// With a null path the save fails, because fileName points into a missing folder; false
		// comes back and modified stays set.
		assertFalse(file.saveFile(null));
		assertTrue(file.modified);
		// A save to a new path succeeds, clears modified and takes that path as fileName.
		assertTrue(file.saveFile(f.getPath()));
		assertFalse(file.modified);
		assertEquals(f.getPath(), file.fileName);
		// Only size bytes reach the file: 8, not the buffer's 10.
		assertEquals(8, java.nio.file.Files.readAllBytes(f.toPath()).length);
		f.delete();
	}
}
