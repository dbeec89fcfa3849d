/*
 * Checks settings defaults and saving, key-layout lookups, the variable list's record parsing and
 * array expansion, and device-id validity, and provides static helpers for building test data.
 * record builds the little-endian bytes the variable adapter parses, while deviceId and field
 * reach into SystemUtils by reflection so a new device id is read the way a new process would read
 * it.
 */
package cn.mc1.memsearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.mc1.common.KeyMapLoader;
import cn.mc1.common.SystemUtils;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.CRC32;

/** Rules of issue 8: settings, the settings dialog's save, key layouts, variable records, licence. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void settingsDefaultsAndHotKeyCodes() {
		Settings s = new Settings(app);
		// Defaults in order: lock interval 1, upper limit 1, fuzzy buffer 0, search mode 2, hot
		// key 1, auto-pause off, float and float window on.
		assertEquals("1 1 0 2 1 false true true", s.lockInterval + " " + s.upperLimit + " " + s.fuzzyBuffer
				+ " " + s.searchMode + " " + s.hotKey + " " + s.autoPause + " " + s.enableFloat + " " + s.floatWindow);
		assertEquals(app.getResources().getColor(R.color.background_dark), s.backgroundColor);
		int[] keys = { 0, 1, 2, 12, 13, -1 };
		// Positions 1, 2 and 12 map to key codes 24, 25 and 4, while 0, 13 and -1 all give 0.
		int[] codes = { 0, 24, 25, 4, 0, 0 };
		for (int i = 0; i < keys.length; i++) {
			s.hotKey = keys[i];
			assertEquals("hot key " + keys[i], codes[i], s.getHotKeyCode());
		}
	}

	@Test
	public void settingsSaveOnlyWhatChanged() {
		Settings s = new Settings(app);
		Spinner[] sp = new Spinner[8];
		for (int i = 0; i < sp.length; i++) {
			sp[i] = new Spinner(app);
			// Thirteen one-letter entries make every position up to 12 selectable.
			sp[i].setAdapter(new ArrayAdapter<String>(app, android.R.layout.simple_spinner_item,
					"abcdefghijklm".split("")));
		}
		// Positions mirror the current settings; the last three are boolean spinners where 1 means
		// true, matching auto-pause off and both float options on.
		int[] pos = { s.lockInterval, s.upperLimit, s.fuzzyBuffer, s.searchMode, s.hotKey, 0, 1, 1 };
		for (int i = 0; i < sp.length; i++) {
			sp[i].setSelection(pos[i]);
		}
		int[] done = { 0 };
		SettingsSaveListener l = new SettingsSaveListener(s, sp[0], sp[1], sp[2], sp[3], sp[4], sp[5], sp[6], sp[7],
				app, () -> done[0]++);
		AlertDialog d = new AlertDialog.Builder(app).create();
		SharedPreferences prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
		// Nothing differs, so the callback does not run and nothing is written.
		l.onClick(d, 0);
		assertEquals(0, done[0]);
		assertTrue(prefs.getAll().isEmpty());

		sp[4].setSelection(3);
		sp[5].setSelection(1);
		// Two changes run the callback once and write every setting, nine keys, not only the two
		// that changed.
		l.onClick(d, 0);
		assertEquals(1, done[0]);
		assertTrue(s.hotKey == 3 && s.autoPause && prefs.getBoolean("auto-pause", false));
		assertEquals(3, prefs.getInt("hot-key", -1));
		assertEquals(9, prefs.getAll().size()); // all saved
	}

	@Test
	public void keyLayoutMapsScanCodesToKeys() throws Exception {
		AppHarness.installKeyLayout();
		KeyMapLoader k = new KeyMapLoader(app);
		// Pairs of scan code and expected key code from the installed layout.
		int[][] mapped = { { 115, 24 }, { 114, 25 }, { 16, 45 }, { 11, 7 }, { 102, 3 }, { 116, 26 }, { 107, 6 },
				{ 158, 4 } };
		for (int[] m : mapped) {
			assertTrue(m[0] + "->" + m[1], k.hasMapping(m[0], m[1]));
		}
		// A scan code matches only its own key: 115 maps to 24, not 25.
		assertFalse(k.hasMapping(115, 25));
		assertFalse(k.hasMapping(2, 8)); // "1" is no key the app reads
		assertFalse(k.hasMapping(139, 82)); // nor MENU
		assertFalse(k.hasMapping(0, 0));
	}

	@Test
	public void variableRecordsParseAndShow() {
		VariableListAdapter a = new VariableListAdapter(app);
		ListView lv = new ListView(app);
		// An empty adapter still shows one no-data row at position 0.
		assertEquals("No data\n", AppHarness.texts(a.getView(0, null, lv)));
		// Without a name the record carries no value, and the row shows the signature's class with
		// slashes turned into dots.
		a.addEntry(record(0, 0, 0, "Lcn/mc1/game/MainActivity;", null, 0));
		a.addEntry(record(0x1000, 2, 9, "I", "score", 0xffffffffL));
		a.addEntry(record(0x1004, 2, 9, "J", "big", 0x200000001L));
		// For arrays the upper 32 bits of the value carry the length, so 5L << 32 | 77 shows
		// DWORD[5] and the low bits are not shown.
		a.addEntry(record(0x1008, 3, 9, "[I", "arr", 5L << 32 | 77));
		a.addEntry(record(0x100c, 3, 9, "[[I", "grid", 5L << 32));
		// Rows number from 1 and show the address as eight uppercase hex digits; 0xffffffff prints
		// unsigned as 4294967295.
		String[] rows = { "1\n00000000\ncn.mc1.game.MainActivity\n", "2\n00001000\nscore: 4294967295\nDWORD\n",
				"3\n00001004\nbig: 8589934593\nQWORD\n", "4\n00001008\narr\nDWORD[5]\n", "5\n0000100C\ngrid\nDWORD[5][]\n" };
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], AppHarness.texts(a.getView(i, null, lv)));
		}
	}

	@Test
	public void variableArraysExpandInChunksAndElements() {
		VariableListAdapter a = new VariableListAdapter(app);
		VariableEntry arr = new VariableEntry();
		arr.name = "arr";
		arr.address = 0x1000;
		arr.signature = "[S";
		arr.length = 65;
		arr.type = 101;
		// The 65 elements split into chunks of 30, with the rows at 2 and 3 starting at indices 30
		// and 60 and the last chunk holding 5.
		a.expandArray(arr);
		assertEquals(4, a.getCount());
		VariableEntry last = (VariableEntry) a.getItem(3);
		// A chunk's address is the parent 4096 plus 16 plus its start index times 2 for shorts:
		// 4096 + 16 + 120 = 4232.
		assertEquals("arr[60-64] 4232 60 5 4096", last.name + " " + last.address + " " + last.index + " "
				+ last.length + " " + last.parentAddress);
		VariableEntry second = (VariableEntry) a.getItem(2);
		assertEquals(0x1010 + 60, second.address);

		// Expanding a chunk lists its 30 elements; arr[59] lands at row 30 with address base + 16
		// + 59 * 2.
		a.expandSubArrays(second);
		assertEquals(31, a.getCount());
		VariableEntry e = (VariableEntry) a.getItem(30);
		assertEquals("arr[59] " + (0x1010 + 60 + 58), e.name + " " + e.address);
		// Expanding the last chunk gives 6 rows, with arr[64] at row 5.
		a.expandElements(last);
		assertEquals(6, a.getCount());
		assertEquals("arr[64]", ((VariableEntry) a.getItem(5)).name);

		// a reply 58 fills one element: row index, address, signature, value
		ByteBuffer b = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
		// Row index, address, signature length 1 and 'S', then the value; only the bytes written
		// are passed on.
		b.putInt(1).putInt(0x2000).putInt(1).put((byte) 'S').putInt(-2);
		a.updateFieldValue(Arrays.copyOf(b.array(), b.position()));
		// Index 1 updates row 2, arr[61], and -2 read as a 16-bit value shows as 65534.
		assertEquals("3\n00002000\narr[61]: 65534\nWORD\n", AppHarness.texts(a.getView(2, null, new ListView(app))));
	}

	@Test
	public void sharedDeviceIdsAreBlacklisted() {
		assertTrue(LicenseManager.isKeyValid(" unknown "));
		assertTrue(LicenseManager.isKeyValid("000000000000000"));
		// A well-formed 15-digit id is rejected, and null is rejected as well.
		assertFalse(LicenseManager.isKeyValid("356938035643809"));
		assertFalse(LicenseManager.isKeyValid(null));
	}

	/** A fresh device id: sets it and forgets the one the app cached (as a new process would). */
	static void deviceId(String id) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The permission is granted first so that the telephony id can be read.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
		// Clearing the cached id and the unstable flag makes the next lookup read the new id.
		field(null, SystemUtils.class, "cachedImei", true, null);
		field(null, SystemUtils.class, "imeiUnstable", true, false);
	}

	/** The id the register dialog shows: id, "-", three hex digits of its CRC-32. */
	static String registrationId(String id) {
		CRC32 c = new CRC32();
		c.update((id + "-").getBytes());
		int crc = (int) c.getValue();
		// After folding the top bits down, crc >> 3 & 4095 keeps 12 bits, a value below 4096 that
		// %03X pads to exactly three hex digits.
		crc ^= crc >> 17;
		return id + "-" + String.format("%03X", crc >> 3 & 4095);
	}

	/** A reply 56 record: address, type, object id, signature, then name and 64-bit value. */
	static byte[] record(int addr, int type, int id, String sig, String name, long value) {
		// 128 bytes is enough for these short records; the layout is little-endian: int address,
		// type byte, int id, int signature length and the signature bytes.
		ByteBuffer b = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(addr).put((byte) type).putInt(id).putInt(sig.length()).put(sig.getBytes());
		// A null name writes no name and no value, the form used for the class-name row.
		if (name != null) {
			b.putInt(name.length()).put(name.getBytes()).putLong(value);
		}
		// Only the bytes up to the buffer position are returned, so the parser sees the exact
		// record length.
		return Arrays.copyOf(b.array(), b.position());
	}

	/** Field name of o, declared by c (or, c null, by o's class or a superclass): set to v if write. */
	static Object field(Object o, Class<?> c, String name, boolean write, Object v) {
		// The walk starts at c, or at o's class when c is null, and climbs through superclasses;
		// with o null, only static fields can be read or written.
		for (c = c == null ? o.getClass() : c; ; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					try {
						f.setAccessible(true);
						if (write) {
							f.set(o, v);
						}
						// The value is read back after any write, so the same call also works as a
						// getter.
						return f.get(o);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
				}
			}
		}
	}
}
