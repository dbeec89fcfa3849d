package cn.mc1.common;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Builds a table of up to 50 distinct (key code, mapped code) pairs from the device's .kl key
 * layout files. Once the table is full, further lines are dropped.
 */
public final class KeyMapLoader {

	/**
	 * Each row holds {keyCode, mapped code}. Rows at or after mappingCount stay at -1.
	 */
	private int[][]				keyMappings		= new int[50][2];
	private int					mappingCount	= 0;

	public KeyMapLoader(Context context) {

		// Clean up key mapping list
		for (int i = 0; i < keyMappings.length; i++) {
			keyMappings[i][0] = -1;
			keyMappings[i][1] = -1;
		}

		// Load device key map files
		FileListing fileListing = new RootShell(context, false).listFiles("/system/usr/keylayout", false, null);
		// An empty listing is the only case reported as a listing failure, and nothing is parsed
		// then.
		if (fileListing.entries.size() == 0) {
			Dialogs.showMessageDialog(context, "ERROR", "Failed to list key map file!", null);
		} else {
			for (int i = 0; i < fileListing.entries.size(); i++) {
				FileEntry fileEntry = (FileEntry) fileListing.entries.elementAt(i);
				if (!fileEntry.directory && fileEntry.name.endsWith(".kl")) {
					String filePath = new File(fileListing.path, fileEntry.name).getPath();
					loadKeyMapFile(context, filePath);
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

	/**
	 * Any read or decode error ends this file silently. Pairs already added from it are kept.
	 */
	private void loadKeyMapFile(Context context, String filePath) {
		try {
			byte[] fileData = new RootShell(context, false).loadFile(filePath);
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

	/**
	 * Accepts only lines of the form "KEY <decimal> <name>", matched after upper-casing. For
	 * example, "key 115 volume_up" adds (115, 24). Names not listed below add nothing.
	 */
	private void parseLine(String line) {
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

			// Parse key code
			int keyCode = 0;
			// A non-digit inside the number rejects the whole line, so "KEY 0x73 HOME" adds
			// nothing.
			for (; pos < line.length();) {
				char curChar = line.charAt(pos);
				if (curChar >= '0' && curChar <= '9') {
					keyCode = keyCode * 10 + (curChar - '0');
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

			// Parse scan code
			String scanCode = "";
			for (; pos < line.length();) {
				if (line.charAt(pos) != ' ') {
					scanCode += line.charAt(pos);
					pos++;
				} else {
					break;
				}
			}

			if (scanCode.equals("Q")) {
				addMapping(keyCode, 45);
			} else if (scanCode.equals("A")) {
				addMapping(keyCode, 29);
			} else if (scanCode.equals("Z")) {
				addMapping(keyCode, 54);
			} else if (scanCode.equals("8")) {
				addMapping(keyCode, 15);
			} else if (scanCode.equals("9")) {
				addMapping(keyCode, 16);
			} else if (scanCode.equals("0")) {
				addMapping(keyCode, 7);
			} else if (scanCode.equals("VOLUME_UP")) {
				addMapping(keyCode, 24);
			} else if (scanCode.equals("VOLUME_DOWN")) {
				addMapping(keyCode, 25);
			} else if (scanCode.equals("CAMERA")) {
				addMapping(keyCode, 27);
			} else if (scanCode.equals("HOME")) {
				addMapping(keyCode, 3);
			} else if (scanCode.equals("CALL")) {
				addMapping(keyCode, 5);
			} else if (scanCode.equals("ENDCALL")) {
				addMapping(keyCode, 6);
			} else if (scanCode.equals("POWER")) {
				addMapping(keyCode, 26);
			} else if (scanCode.equals("SEARCH")) {
				addMapping(keyCode, 84);
			} else if (scanCode.equals("BACK")) {
				addMapping(keyCode, 4);
			}
		}
	}

	/**
	 * Repeated pairs keep a single row, so the same line in several files fills one slot. Room is
	 * ensured by the count check in parseLine.
	 */
	private void addMapping(int keyCode, int scanCode) {
		if (!hasMapping(keyCode, scanCode)) {
			keyMappings[mappingCount][0] = keyCode;
			keyMappings[mappingCount][1] = scanCode;
			mappingCount++;
		}
	}

	public boolean hasMapping(int keyCode, int scanCode) {
		if (scanCode == 0) {
			return false;
		}
		for (int i = 0; i < mappingCount; i++) {
			if (keyMappings[i][0] == keyCode && keyMappings[i][1] == scanCode) {
				return true;
			}
		}
		return false;
	}
}
