package cn.mc1.memsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.StatFs;

import cn.mc1.common.SystemUtils;
import cn.mc1.scanner.access.MemoryAccessor;
import dalvik.system.DexFile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Static helpers for starting and stopping the engine service, parsing search input and choosing a
 * storage directory.
 */
public final class EngineLauncher extends SystemUtils {

	// Launch background service
	public static void startServiceWith(Context context, String action, String param) {

		Intent service = new Intent(context, Svc.class);

		// Extras are added only when non-null, so the service sees a missing key rather than a
		// null value.
		if (action != null)
			service.putExtra("action", action);
		if (param != null)
			service.putExtra("param", param);

		context.startService(service);
	}

	// Convert menu item to variable type constant
	public static int changeTypeToCode(int menuId) {

		// Any menu id outside the three cases maps to 0.
		int varType = 0;

		switch (menuId) {
		case R.string.str_change_type_became_less:
			varType = 2;
			break;
		case R.string.str_change_type_became_bigger:
			varType = 3;
			break;
		case R.string.str_change_type_not_changed:
			varType = 1;
			break;
		}

		return varType;
	}

	// gzip decompress
	private static byte[] readGzip(InputStream inStream, int uncompressedSize) throws IOException {

		GZIPInputStream gzipStream = new GZIPInputStream(inStream);
		byte[] decompressed = new byte[uncompressedSize];
		int totalRead = 0;

		while (totalRead < decompressed.length) {

			int bytesRead;

			if (totalRead + 1024 <= decompressed.length) {

				bytesRead = gzipStream.read(decompressed, totalRead, 1024);

			} else {

				bytesRead = gzipStream.read(decompressed, totalRead, decompressed.length - totalRead);
			}

			if (bytesRead < 0) {

				break;
			}

			totalRead += bytesRead;
		}

		gzipStream.close();

		return decompressed;
	}

	// Parse search value string
	// Format: "<value><types>,<value><types>,...[:<range>]"
	public static int[] parseRanges(String rawInput, boolean enableFloat) {

		// Empty input returns null. Otherwise the result holds a value and a type mask per
		// segment, with the range last: "100DW,-5B:64" gives {100, 6 & allowed, -5, 1 &
		// allowed, 64}.
		if (rawInput.length() > 0) {

			int range = 512;

			// Parse optional range (after the first colon)
			int colonIndex = rawInput.indexOf(':');

			if (colonIndex >= 0) {

				// Everything after the first colon must be digits, so a second colon or an empty
				// range throws.
				String rangeText = rawInput.substring(colonIndex + 1);
				boolean isNumeric;

				if (rangeText != null && rangeText.length() != 0) {

					isNumeric = true;

					for (int j = 0, charCount = rangeText.length(); j < charCount; j++) {

						char ch = rangeText.charAt(j);

						if (ch < '0' || ch > '9') {

							isNumeric = false;
							break;
						}
					}

				} else {

					isNumeric = false;
				}

				if (!isNumeric) {

					throw new NumberFormatException("Invalid range format!");
				}

				// Integer.valueOf throws NumberFormatException for digits that overflow an int.
				// The range is clamped to 32..4096, and stays 512 when there is no colon.
				range = Integer.valueOf(rangeText);

				if (range < 32) {

					range = 32;

				} else if (range > 4096) {

					range = 4096;
				}

				rawInput = rawInput.substring(0, colonIndex);
			}

			// split drops trailing empty strings, but an empty segment between commas reaches the
			// value check below and throws.
			String[] segments = rawInput.split(",");

			if (segments == null || segments.length == 0) {

				throw new NumberFormatException("Invalid format!");
			}

			int[] result = new int[segments.length * 2 + 1];
			result[result.length - 1] = range;

			for (int i = 0; i < segments.length; i++) {

				String segment = segments[i];
				int typeStart = 0;

				// The value is a leading run of digits, with '-' allowed only as the first char;
				// typeStart ends up one past it.
				for (int j = 0, segLen = segment.length(); j < segLen; j++) {

					char ch = segment.charAt(j);

					if ((j == 0 && ch == '-') || (ch >= '0' && ch <= '9')) {

						typeStart = j + 1;

					} else {

						break;
					}
				}

				int typeFlags = 0;

				// Every char after the value must be a type letter; a segment with none keeps a
				// zero mask.
				for (int j = typeStart, segLen = segment.length(); j < segLen; j++) {

					char ch = segment.charAt(j);

					if (ch == 'F') {

						typeFlags |= 8;

					} else if (ch == 'D') {

						typeFlags |= 4;

					} else if (ch == 'W') {

						typeFlags |= 2;

					} else if (ch == 'B') {

						typeFlags |= 1;

					} else {

						throw new NumberFormatException("Invalid type format!");
					}
				}

				if (typeStart == 0) {

					throw new NumberFormatException("Invalid value format!");
				}

				int numValue = (int) SystemUtils.parseLong(segment.substring(0, typeStart));

				// Restrict to valid types for this value
				int allowedTypes = typeFlags & MemoryAccessor.computeTypeFlags(numValue, enableFloat);

				result[i * 2] = numValue;
				result[i * 2 + 1] = allowedTypes;
			}

			return result;
		}

		return null;
	}

	// Undo the XOR mask and the mirrored byte swap
	private static void unmaskBuffer(byte[] buf, int len) {

		for (int i = 0; i < len; i++) {

			buf[i + 0] ^= 0x37;
		}

		for (int i = 0, half = len / 2; i < half; i += 2) {

			int back = len + 0 - 1 - i;
			byte tmp = (byte) (buf[i + 0] ^ 0x5A);
			buf[i + 0] = (byte) (buf[back] ^ 0xAA);
			buf[back] = tmp;
		}
	}

	// Body of packet 0x2D: name length, name bytes, content length, content bytes (one per char)
	public static byte[] encodeFile(String name, String content) {

		if (content == null) {

			return null;
		}

		byte[] nameBytes = name.getBytes();
		byte[] body = new byte[8 + nameBytes.length + content.length()];
		writeIntLE(body, 0, nameBytes.length);
		System.arraycopy(nameBytes, 0, body, 4, nameBytes.length);
		int index = 4 + nameBytes.length;
		writeIntLE(body, index, content.length());
		index += 4;

		// sendFile widened each byte to a char, so the low byte is the original one.
		for (int i = 0; i < content.length(); i++) {

			body[index + i] = (byte) content.charAt(i);
		}

		return body;
	}

	// Check whether a character may appear in a search input
	public static boolean isSearchChar(char ch) {

		// Accepts exactly the chars parseRanges understands: digits, sign, separators and the four
		// type letters.
		return (ch >= '0' && ch <= '9') || ch == '-' || ch == ',' || ch == ':' || ch == 'F'
				|| ch == 'D' || ch == 'W' || ch == 'B';
	}

	// Launch engine subprocess
	public static boolean startEngine(Context context, String commandLine) {

		boolean success = false;

		try {

			// Failures here are ignored and the launch below goes ahead.
			DexFile.loadDex(context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).sourceDir, context.getFilesDir().getPath() + "/a", 0);

		} catch (Throwable e) {
		}

		String saveFile = context.getFilesDir().getPath() + "/isq";

		try {

			byte[] binData = readEngineBytes(context);

			FileOutputStream fileOut = new FileOutputStream(saveFile);
			try {
				fileOut.write(binData);
			} finally {
				fileOut.close();
			}

			// The binary is rewritten on each launch and made executable, then started with a
			// trailing & so the shell call does not wait for it.
			execCommand(context, "chmod 777 " + saveFile);

			success = executeShellCommand(context, saveFile + " " + commandLine + "&");

		} catch (Throwable e) {
		}

		if (!success) {

			// An exception or an unsuccessful launch removes the written file.
			execCommand(context, "rm " + saveFile);
		}

		return success;
	}

	// Delete temporary files
	public static void cleanTempFiles(Context context) {

		// Clears both locations chooseWritableDir can return.
		execCommand(context, "rm " + context.getFilesDir().getPath() + "/_GameKiller_*.tmp");
		execCommand(context, "rm " + Environment.getExternalStorageDirectory().getPath() + "/_GameKiller_*.tmp");
	}

	// Choose the directory with more free space when internal storage is low
	public static String chooseWritableDir(Context context) {

		String writableDir = context.getFilesDir().getPath();

		try {

			StatFs fsStats = new StatFs(writableDir + "/");
			// Blocks times 512-byte sectors per block, halved, gives KB: 1000 blocks of 4096 bytes
			// is 1000 * 8 / 2 = 4000 KB.
			int availableKb = fsStats.getAvailableBlocks() * (fsStats.getBlockSize() / 512) / 2;

			// External storage is tried only at 60 MB (61440 KB) free or less, and used only if it
			// has more; any error keeps the files dir.
			if (availableKb <= 60 * 1024) {

				String extDir = Environment.getExternalStorageDirectory().getPath();
				StatFs extStats = new StatFs(extDir + "/");

				int extAvailableKb = extStats.getAvailableBlocks() * (extStats.getBlockSize() / 512) / 2;

				if (extAvailableKb > availableKb) {

					writableDir = extDir;
				}
			}

		} catch (Throwable e) {
		}

		return writableDir;
	}

	// Stop engine service
	public static void stopEngine(Context context) {

		context.stopService(new Intent(context, Svc.class));
	}

	// Read engine binary data from resources
	private static byte[] readEngineBytes(Context appContext) throws IOException {

		InputStream inStream = appContext.getResources().openRawResource(R.raw.gamekillerengine);
		// The buffer is sized from available(). The loop stops once the buffer is full (read
		// returns 0) or the stream ends.
		int totalSize = inStream.available();
		byte[] data = new byte[totalSize];
		int offset = 0;

		while (true) {

			int bytesRead = inStream.read(data, offset, data.length - offset);

			if (bytesRead > 0) {

				offset += bytesRead;

			} else {

				break;
			}
		}

		inStream.close();

		return data;
	}
}
