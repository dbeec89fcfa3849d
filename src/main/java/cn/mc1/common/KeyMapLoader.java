/*
 * Reads every .kl key layout file in the system key layout folder through a RootShell listing and
 * load. It parses each line of the form KEY <scan code> <key name> and records the pairs whose key
 * name is in a fixed set of fifteen keys. The constructor does all the work in one pass and
 * reports an empty listing, an empty table or a full table through message dialogs. hasMapping is
 * the public query for whether a given pair was found.
 */
package cn.mc1.common;

import android.content.Context;
import android.view.KeyEvent;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Builds a table of up to 50 distinct (scan code, key code) pairs from the device's .kl key
 * layout files. Once the table is full, further lines are dropped.
 */
public final class KeyMapLoader {

	/**
	 * Each row holds {scan code, key code}. Rows at or after mappingCount stay at -1.
	 */
	private int[][]				keyMappings		= new int[50][2];
	/**
	 * Number of filled rows; rows are appended in order and never removed, so this also indexes
	 * the next free row.
	 */
	private int					mappingCount	= 0;

	public KeyMapLoader(Context context) {

		// Clean up key mapping list
		for (int i = 0; i < keyMappings.length; i++) {
			// -1 marks an unused row; hasMapping only scans rows below mappingCount, so these
			// values are never matched.
			keyMappings[i][0] = -1;
			keyMappings[i][1] = -1;
		}

		// Load device key layout files
		FileListing fileListing = new RootShell(context, false).listFiles("/system/usr/keylayout", false, null);
		// An empty listing is reported here and no files are read.
		if (fileListing.entries.size() == 0) {
			Dialogs.showMessageDialog(context, "ERROR", "Failed to list key map file!", null);
		} else {
			for (int i = 0; i < fileListing.entries.size(); i++) {
				FileEntry fileEntry = fileListing.entries.elementAt(i);
				// Subfolders and files without the .kl suffix are skipped; files are processed in
				// listing order, which decides which pairs fit when the table fills.
				if (!fileEntry.directory && fileEntry.name.endsWith(".kl")) {
					String filePath = new File(fileListing.path, fileEntry.name).getPath();
					loadKeyLayoutFile(context, filePath);
				}
			}

			// Prompt if no key map is found
			if (mappingCount == 0) {
				Dialogs.showMessageDialog(context, "ERROR", "No key map is found!", null);
			}

			// Prompt if key map is full
			if (mappingCount == 50) {
				Dialogs.showMessageDialog(context, "WARN", "Key map is full!", null);
			}
		}
	}

	private void loadKeyLayoutFile(Context context, String filePath) {
		// Any failure while loading or reading a file is swallowed; lines parsed before the
		// failure stay in the table, and the next file is still processed.
		try {
			byte[] fileData = new RootShell(context, false).loadFile(filePath);
			// A null result adds nothing for this file.
			if (fileData != null) {
				InputStreamReader isReader = new InputStreamReader(new ByteArrayInputStream(fileData));
				BufferedReader bufferedReader = new BufferedReader(isReader, 4096);
				for (String line; (line = bufferedReader.readLine()) != null;) {
					parseLine(line);
				}
			}
		} catch (Throwable e) {
			;
		}
	}

	private void parseLine(String line) {
		// Once 50 rows are filled every further line is ignored without parsing.
		if (mappingCount >= 50) {
			return;
		} else {
			// Trim line
			line = line.replaceAll("\t", " ").replaceAll("\r", "").replaceAll("\n", "");
			line = line.toUpperCase(Locale.getDefault()).trim();
			if (line.length() == 0) {
				return;
			}

			// Check line header
			String lineHeader = "";
			int pos = 0;
			for (pos = 0; pos < line.length(); pos++) {
				if (line.charAt(pos) != ' ') {
					lineHeader += line.charAt(pos);
				} else {
					break;
				}
			}
			// The first word must be exactly KEY; other lines in a layout file are skipped.
			if (!lineHeader.equals("KEY")) {
				return;
			}

			// Eat blank
			for (; pos < line.length();) {
				if (line.charAt(pos) == ' ') {
					pos++;
				} else {
					break;
				}
			}

			// Parse scan code
			int scanCode = 0;
			// Digits accumulate as a decimal number; any other character before the next space
			// rejects the whole line, so "KEY 0x73 Q" adds nothing.
			for (; pos < line.length();) {
				char curChar = line.charAt(pos);
				if (curChar >= '0' && curChar <= '9') {
					scanCode = scanCode * 10 + (curChar - '0');
					pos++;
				} else if (curChar == ' ') {
					break;
				} else {
					return;
				}
			}

			// Eat blank
			for (; pos < line.length();) {
				if (line.charAt(pos) == ' ') {
					pos++;
				} else {
					break;
				}
			}

			// Parse key name
			String keyName = "";
			// The key name ends at the next space, so trailing words are ignored: "KEY 115
			// VOLUME_UP WAKE" gives name VOLUME_UP and scan code 115.
			for (; pos < line.length();) {
				if (line.charAt(pos) != ' ') {
					keyName += line.charAt(pos);
					pos++;
				} else {
					break;
				}
			}

			// Names outside this list add nothing.
			if (keyName.equals("Q")) {
				addMapping(scanCode, KeyEvent.KEYCODE_Q);
			} else if (keyName.equals("A")) {
				addMapping(scanCode, KeyEvent.KEYCODE_A);
			} else if (keyName.equals("Z")) {
				addMapping(scanCode, KeyEvent.KEYCODE_Z);
			} else if (keyName.equals("8")) {
				addMapping(scanCode, KeyEvent.KEYCODE_8);
			} else if (keyName.equals("9")) {
				addMapping(scanCode, KeyEvent.KEYCODE_9);
			} else if (keyName.equals("0")) {
				addMapping(scanCode, KeyEvent.KEYCODE_0);
			} else if (keyName.equals("VOLUME_UP")) {
				addMapping(scanCode, KeyEvent.KEYCODE_VOLUME_UP);
			} else if (keyName.equals("VOLUME_DOWN")) {
				addMapping(scanCode, KeyEvent.KEYCODE_VOLUME_DOWN);
			} else if (keyName.equals("CAMERA")) {
				addMapping(scanCode, KeyEvent.KEYCODE_CAMERA);
			} else if (keyName.equals("HOME")) {
				addMapping(scanCode, KeyEvent.KEYCODE_HOME);
			} else if (keyName.equals("CALL")) {
				addMapping(scanCode, KeyEvent.KEYCODE_CALL);
			} else if (keyName.equals("ENDCALL")) {
				addMapping(scanCode, KeyEvent.KEYCODE_ENDCALL);
			} else if (keyName.equals("POWER")) {
				addMapping(scanCode, KeyEvent.KEYCODE_POWER);
			} else if (keyName.equals("SEARCH")) {
				addMapping(scanCode, KeyEvent.KEYCODE_SEARCH);
			} else if (keyName.equals("BACK")) {
				addMapping(scanCode, KeyEvent.KEYCODE_BACK);
			}
		}
	}

	/**
	 * Appends only when the exact pair is new; the same scan code with a different key code gets
	 * its own row. parseLine keeps mappingCount below 50 before this is reached.
	 */
	private void addMapping(int scanCode, int keyCode) {
		if (!hasMapping(scanCode, keyCode)) {
			keyMappings[mappingCount][0] = scanCode;
			keyMappings[mappingCount][1] = keyCode;
			mappingCount++;
		}
	}

	public boolean hasMapping(int scanCode, int keyCode) {
		// A key code of 0 is never reported as mapped.
		if (keyCode == 0) {
			return false;
		}
		for (int i = 0; i < mappingCount; i++) {
			if (keyMappings[i][0] == scanCode && keyMappings[i][1] == keyCode) {
				return true;
			}
		}
		return false;
	}
}
