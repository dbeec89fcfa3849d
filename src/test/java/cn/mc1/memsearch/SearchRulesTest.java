/*
 * Checks, under Robolectric, the parsing, type-flag, dialog, sorting and message rules that
 * searches rely on, calling the app's static helpers or one session directly rather than driving
 * the screen. Type flags are bit sets, and the dialog test shows them as 1 BYTE, 2 WORD, 4 DWORD
 * and 8 FLOAT, so the value checks and the dialog checks read the same numbers. The message test
 * needs a running harness and closes it in finally, so a failed assertion does not leave it open.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.mc1.common.SystemUtils;
import cn.mc1.scanner.access.MemoryAccessor;

/** The rules the main screen's searches rest on. */
@RunWith(RobolectricTestRunner.class)
public class SearchRulesTest {

	@Test
	public void parseRangesReadsValuesTypesAndRange() {
		// An empty string yields null rather than an array; otherwise the result is value and
		// type-flag pairs followed by one range, so "1234" gives {1234, 0, 512}: no letters mean
		// flags 0, and a missing range means 512.
		assertNull(EngineLauncher.parseRanges("", true));
		assertArrayEquals(new int[] { 1234, 0, 512 }, EngineLauncher.parseRanges("1234", true));
		// letters are kept only where the value fits: 300 fits no byte
		assertArrayEquals(new int[] { 100, 6, -5, 1, 64 }, EngineLauncher.parseRanges("100DW,-5B:64", false));
		// Here 300B loses its B and gets flags 0, while 1240DF keeps D and F as 4 | 8 = 12.
		assertArrayEquals(new int[] { 300, 0, 1240, 12, 512 }, EngineLauncher.parseRanges("300B,1240DF", true));
		// A range below the floor is raised, so 10 becomes 32; the empty piece before the colon is
		// tolerated here, though not between values.
		assertArrayEquals(new int[] { 5, 0, 32 }, EngineLauncher.parseRanges("5,:10", true));
		// A range above the ceiling is lowered to 4096, while a range too large for an int (the
		// last bad case) throws instead of being clamped.
		assertArrayEquals(new int[] { 5, 0, 4096 }, EngineLauncher.parseRanges("5:99999", true));
		// Each malformed string must throw NumberFormatException; reaching fail means the string
		// was accepted.
		for (String bad : new String[] { "12,,3", "5:x", "5:", "1:2:3", "D", ",5", "12X", "5:99999999999" }) {
			try {
				EngineLauncher.parseRanges(bad, true);
				fail(bad);
			} catch (NumberFormatException expected) {
			}
		}
	}

	@Test
	public void computeTypeFlagsOffersTheTypesThatHoldTheValue() {
		int[] values = { 0, 255, 256, 65535, 65536, -128, -129, -32768, -32769 };
		// 7 = BYTE|WORD|DWORD for 0..255 and -128; 6 drops BYTE once the value leaves the byte
		// range (256, -129); 4 leaves only DWORD past the word range (65536, -32769), so each
		// boundary pair pins one edge.
		int[] flags = { 7, 7, 6, 6, 4, 7, 6, 6, 4 };
		for (int i = 0; i < values.length; i++) {
			assertEquals("" + values[i], flags[i], MemoryAccessor.computeTypeFlags(values[i], false));
			// Passing true adds FLOAT (8) to the integer types that fit, e.g. 256 gives 6 | 8 =
			// 14.
			assertEquals("" + values[i], flags[i] | 8, MemoryAccessor.computeTypeFlags(values[i], true));
		}
	}

	@Test
	public void typeDialogsListTheOfferedTypesAutoFirst() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Collects the chosen resource ids in order; later checks index into it by position.
		List<Integer> picked = new ArrayList<Integer>();
		// one type: no dialog, it is taken at once
		Dialogs.showDataTypeDialog(ctx, picked::add, 4, true);
		assertEquals(Arrays.asList(R.string.str_data_type_dword), picked);
		AppHarness h = new AppHarness();
		// Flags 13 = DWORD|BYTE|FLOAT with true give four rows, Auto first, read from the dialog
		// the harness sees as open.
		Dialogs.showDataTypeDialog(ctx, picked::add, 13, true);
		assertEquals(Arrays.asList("Auto", "DWORD (4 bytes)", "BYTE (1 byte)", "FLOAT"), h.rowTexts());
		h.pick(0);
		// Picking Auto resolves back to the offered flags, 13.
		assertEquals(13, MemoryAccessor.typeFromResource(picked.get(1), 13));
		// With false there is no Auto row, only WORD and BYTE from flags 3 = 2 | 1.
		Dialogs.showDataTypeDialog(ctx, picked::add, 3, false);
		assertEquals(Arrays.asList("WORD (2 bytes)", "BYTE (1 byte)"), h.rowTexts());
		h.pick(1);
		assertEquals(1, MemoryAccessor.typeFromResource(picked.get(2), 13));
		// Each pick closes the change dialog, so it is reopened before every pick except the last,
		// appending four change choices to picked at positions 3 to 6.
		Dialogs.showChangeTypeDialog(ctx, picked::add);
		for (int i = 0; i < 4; i++) {
			h.pick(i);
			if (i < 3) {
				Dialogs.showChangeTypeDialog(ctx, picked::add);
			}
		}
		int[] codes = new int[4];
		for (int i = 0; i < 4; i++) {
			codes[i] = EngineLauncher.changeTypeToCode(picked.get(3 + i));
		}
		// less, bigger, changed, unchanged as the engine reads them
		assertArrayEquals(new int[] { 2, 3, 0, 1 }, codes);
	}

	@Test
	public void sortOrdersAddressesUnsigned() {
		MemoryResults r = new MemoryResults();
		// In signed order 0x80000000 and 0xFFFFFFF0 are negative and would come first; unsigned
		// order expects them last.
		int[] in = { 0x80000000, 0x10, 0xFFFFFFF0, 0x7FFFFFFF };
		for (int a : in) {
			MemoryValue v = new MemoryValue();
			v.address = a;
			r.values.add(v);
			r.putCandidate(a, 0, 4, false, "", 4);
		}
		// Sorting once for each setting of useValues covers both the values list and the
		// candidates list.
		r.sort();
		r.useValues = false;
		r.sort();
		int[] want = { 0x10, 0x7FFFFFFF, 0x80000000, 0xFFFFFFF0 };
		for (int i = 0; i < want.length; i++) {
			assertEquals(want[i], r.values.get(i).address);
			assertEquals(want[i], r.candidates.get(i).address);
		}
	}

	/**
	 * Packs ints little-endian, four bytes each, so ints(2, 1) is 02 00 00 00 01 00 00 00.
	 */
	private static byte[] ints(int... v) {
		byte[] b = new byte[v.length * 4];
		for (int i = 0; i < v.length; i++) {
			SystemUtils.writeIntLE(b, i * 4, v[i]);
		}
		return b;
	}

	@Test
	public void onMessageTakesInResultsItemsAndLostTargets() throws Exception {
		AppHarness h = AppHarness.start(1234);
		try {
			SearchSession s = h.session();
			MemoryResults r = s.getDataSource();
			// 42 with records: address, value, type each; the count is reset
			byte[] recs = new byte[19];
			// Layout: a leading byte 1, then 9-byte records of address, value and one type byte,
			// so 1 + 2 * 9 = 19 bytes.
			recs[0] = 1;
			System.arraycopy(ints(0x404038, 1234), 0, recs, 1, 8);
			recs[9] = 4;
			System.arraycopy(ints(0x40403C, -1), 0, recs, 10, 8);
			recs[18] = 2;
			// A stale count of 5 shows that the record form resets the count to 0.
			r.count = 5;
			s.onMessage(42, recs);
			assertEquals(0, r.count);
			assertEquals(2, r.values.size());
			assertEquals(0x40403C, r.values.get(1).address);
			assertEquals(-1, r.values.get(1).value);
			assertEquals(2, r.values.get(1).type);
			// 42 with a count only: no records, the count kept
			byte[] many = new byte[5];
			// A leading byte 0 with a little-endian int at offset 1 is the count-only form; the
			// values from the previous message are dropped.
			SystemUtils.writeIntLE(many, 1, 9000);
			s.onMessage(42, many);
			assertEquals(0, r.values.size());
			assertEquals(9000, r.count);
			// 54: items trimmed to the engine's, position taken
			s.getItems().addAll(Arrays.asList("a", "b", "c"));
			s.onMessage(54, ints(2, 1));
			assertEquals(Arrays.asList("a", "b"), s.getItems());
			assertEquals(1, s.getPosition());
			// 52 (-1, 2): the target is gone, with every result
			s.startSearch(h.gamePid, "Game", AppHarness.GAME_PACKAGE);
			r.dirty = true;
			r.putCandidate(1, 0, 4, false, "", 4);
			s.onMessage(52, ints(-1, 2));
			assertEquals("x", s.formatLabel("x"));
			assertEquals(0, r.count + r.values.size() + r.candidates.size());
			assertEquals(false, r.dirty);
		} finally {
			h.close();
		}
	}
}
