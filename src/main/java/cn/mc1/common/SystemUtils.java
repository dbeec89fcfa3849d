/*
 * Static helpers: hex and decimal text parsing and formatting, little-endian byte packing, CRC32,
 * zip entry reading, shell and su command launching, and device identity and environment checks.
 * getDeviceSerial tries getImei, then the ro.serialno property, then /proc/cpuinfo, treating
 * all-zero or empty values as missing. getImei keeps a cached first IMEI and an instability flag
 * shared by every caller, and the identity and command methods are synchronized on the class.
 * Commands run straight through Runtime.exec on an emulator and otherwise through RootShell.
 */
package cn.mc1.common;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SystemUtils {

	/**
	 * First IMEI read by getImei; set once and compared against every later read.
	 */
	private static String	cachedImei	= null;
	/**
	 * Becomes true when a later IMEI differs from the cached one and stays true, making getImei
	 * return an empty string from then on.
	 */
	private static boolean	imeiUnstable = false;

	public static char toHexChar(int input) {
		// Values 0 to 15 map to one uppercase hex character, e.g. 11 gives 'B'; anything else
		// gives '-'.
		if (input >= 0 && input <= 9) {
			return (char) ('0' + input);
		} else if (input >= 10 && input <= 15) {
			return (char) ('A' + (input - 10));
		} else {
			return '-';
		}
	}

	public static int compareUnsigned(int intVal1, int intVal2) {
		// Masking to long treats the bits as unsigned, so -1 (0xFFFFFFFF) compares greater than 1.
		long longVal1 = intVal1 & 0xFFFFFFFFL;
		long longVal2 = intVal2 & 0xFFFFFFFFL;
		if (longVal1 < longVal2) {
			return -1;
		} else {
			if (longVal1 > longVal2) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	public static int crc32(byte[] input) {
		CRC32 crc32 = new CRC32();
		crc32.update(input);
		// getValue holds 32 significant bits; the cast keeps them, so the result can be negative.
		return (int) crc32.getValue();
	}

	public static int readShortLE(byte[] input, int pos) {
		// Low byte first: bytes 0x34, 0x12 give 0x1234; the result is always 0 to 65535.
		return input[pos] & 0x000000FF | (input[pos + 1] << 8) & 0x0000FF00;
	}

	public static long parseLongOrDefault(String input, long def) {
		// Only null or empty input returns the default; a blank or non-numeric string reaches
		// parseLong and yields 0.
		if (input == null || input.length() == 0) {
			return def;
		} else {
			return parseLong(input);
		}
	}

	public static Process execSu(String cmd) throws IOException {
		// Each su location is tried in order and the first one Runtime.exec can start is used; a
		// start failure makes execShell return null and the next path is tried.
		Process shellProcess = execShell("/sbin/su", cmd);
		if (shellProcess == null) {
			shellProcess = execShell("/system/sbin/su", cmd);
		}
		if (shellProcess == null) {
			shellProcess = execShell("/system/bin/su", cmd);
		}
		if (shellProcess == null) {
			shellProcess = execShell("/system/xbin/su", cmd);
		}
		if (shellProcess == null) {
			shellProcess = execShell("su", cmd);
		}
		if (shellProcess == null) {
			throw new IOException("Failed to load su cmd");
		}
		return shellProcess;
	}

	private synchronized static String getSerialProperty() {
		String serial = "";
		try {
			Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
			// Reflection calls the static get(key, default); the receiver passed to invoke is
			// ignored for a static method. Any failure leaves the empty string.
			Method getMethod = systemPropertiesClass.getMethod("get", new Class[] { String.class, String.class });
			serial = (String) getMethod.invoke(systemPropertiesClass, new Object[] { "ro.serialno", "" });
		} catch (Throwable e) {
			;
		}
		return serial == null ? "" : serial.trim().toUpperCase(Locale.getDefault());
	}

	/**
	 * Format size to readable string
	 * 
	 * @param size
	 *            File size in bytes
	 * @return Readable file size
	 */
	public static String formatSize(long size) {
		// Strictly greater than, so exactly 1 GiB formats as "1024.00M". Two decimals are
		// truncated: 1.5 GiB gives unit 1, fraction 50, "1.50G". Sizes up to 1 MiB come back as a
		// plain byte count with no unit.
		if (size > 1024 * 1024 * 1024) {
			int unit = (int) (size / (1024 * 1024 * 1024));
			int fraction = (int) (size % (1024 * 1024 * 1024) * 100 / (1024 * 1024 * 1024));
			return unit + "." + (fraction / 10) + (fraction % 10) + "G";
		} else if (size > 1024 * 1024) {
			int unit = (int) (size / (1024 * 1024));
			int fraction = (int) (size % (1024 * 1024) * 100 / (1024 * 1024));
			return unit + "." + (fraction / 10) + (fraction % 10) + "M";
		} else {
			return String.valueOf(size);
		}
	}

	public synchronized static String getImei(Context context) {
		if (imeiUnstable) {
			return "";
		} else {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = "";
			if (tm != null) {
				String imeiVal = tm.getDeviceId();
				imei = imeiVal == null ? "" : imeiVal.trim();
			}

			// Models whose name starts with Novo7 always get an empty IMEI.
			if (Build.MODEL.startsWith("Novo7")) {
				imei = "";
			}

			// The first value read, even an empty one, becomes the reference for all later calls.
			if (cachedImei == null) {
				cachedImei = imei;
			} else {
				// Unstable Imei
				if (!imei.equals(cachedImei)) {
					imeiUnstable = true;
					imei = "";
				}
			}
			return imei;
		}
	}

	public synchronized static void execCommand(Context context, String cmd) {
		// Runs the command through executeShellCommand and then also starts it directly without
		// waiting; any error from the direct start is ignored.
		executeShellCommand(context, cmd);
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Throwable e) {
			;
		}
	}

	public static void writeIntLE(byte[] data, int pos, int val) {
		// Lowest byte first: 0x12345678 is stored as 78 56 34 12.
		data[pos] = (byte) (val);
		data[pos + 1] = (byte) (val >> 8);
		data[pos + 2] = (byte) (val >> 16);
		data[pos + 3] = (byte) (val >> 24);
	}

	public static boolean isDecimalDigit(char c) {
		return c >= '0' && c <= '9';
	}

	public static byte[] readFully(InputStream is, int length) throws IOException {
		int totalLen = 0;
		byte[] dataBuffer = new byte[length];
		for (;;) {
			// Stops at end of stream or once length bytes are read; a short stream leaves the rest
			// of the array zero and the caller cannot tell how much was filled.
			int readLen = is.read(dataBuffer, totalLen, length - totalLen);
			if (readLen <= 0) {
				break;
			}
			totalLen += readLen;
			if (totalLen >= length) {
				break;
			}
		}
		return dataBuffer;
	}

	public static byte[] readZipEntry(String archive, String entryName) {
		ZipFile zf = null;
		try {
			zf = new ZipFile(archive);
			// Entries are scanned in archive order and the first whose name matches exactly is
			// read; no match returns null.
			for (Enumeration<? extends ZipEntry> entries = zf.entries(); entries.hasMoreElements();) {
				ZipEntry ze = entries.nextElement();
				if (ze == null) {
					return null;
				}
				if (ze.getName().equals(entryName)) {
					// The entry's declared size sizes the buffer; an unknown size of -1 makes the
					// allocation throw, which the outer catch turns into null.
					int len = (int) ze.getSize();
					InputStream is = zf.getInputStream(ze);
					int bytesRead = 0;
					int totalRead = 0;
					byte[] data = new byte[len];
					while (true) {
						// A read error stops reading and returns the partly filled array.
						try {
							bytesRead = is.read(data, totalRead, len - totalRead);
						} catch (Throwable e) {
							break;
						}
						if (bytesRead <= 0) {
							break;
						}
						totalRead += bytesRead;
						if (totalRead >= len) {
							break;
						}
					}
					try {
						is.close();
					} catch (Throwable e) {
						;
					}
					return data;
				}
			}
			return null;
		} catch (Throwable e) {
			return null;
		} finally {
			// The archive is closed on every path, including the early returns.
			try {
				if (zf != null)
					zf.close();
			} catch (Throwable e) {
				;
			}
		}
	}

	/**
	 * Parse bytes from string
	 * 
	 * @param dataString
	 *            String to be parsed
	 * @param parseNum
	 *            If parse number or hex string
	 * @return Parsed bytes
	 */
	public static byte[] parseBytes(String dataString, boolean parseNum) {
		if (dataString == null) {
			return null;
		}

		byte[] retBytes = null;
		String trimmed = dataString.trim();
		int count = trimmed.length();
		if (count == 0) {
			return null;
		}

		// Looks only at hex digits; any of a-f or A-F among them forces hex parsing even when
		// parseNum is set.
		boolean hasHexLetter = false;
		for (int i = 0; i < count; i++) {
			char ch = trimmed.charAt(i);
			if (!SystemUtils.isHexDigit(ch)) {
				continue;
			}
			if (!(ch >= '0' && ch <= '9')) {
				hasHexLetter = true;
				break;
			}
		}
		if (parseNum) {
			if (hasHexLetter) {
				return parseHex(dataString);
			} else {
				long longVal = parseLong(dataString);
				int byteCount;
				if (longVal >= 0) {
					// Minimal two's-complement length: 300 (0x12C) has nine significant bits, so
					// (9 + 7) / 8 = 2 bytes.
					byteCount = (64 - Long.numberOfLeadingZeros(longVal) + 8 - 1) / 8;
				} else {
					// For negatives the complement's bit length plus a sign bit is used: -129 has
					// complement 128, eight bits, so (8 + 1 + 7) / 8 = 2 bytes.
					byteCount = (64 - Long.numberOfLeadingZeros(longVal ^ 0xFFFFFFFFFFFFFFFFL) + 1 + 8 - 1) / 8;
				}
				if (byteCount == 0) {
					// Zero has no significant bits but still encodes as one byte.
					byteCount = 1;
				}
				retBytes = new byte[byteCount];
				// Bytes are emitted little-endian, so 300 gives 2C 01 and -129 gives 7F FF, while
				// hex strings keep their textual order.
				for (int i = 0; i < byteCount; i++) {
					retBytes[i] = (byte) longVal;
					longVal >>= 8;
				}
				return retBytes;
			}
		} else {
			return parseHex(dataString);
		}
	}

	public static int readIntLE(byte[] input, int pos) {
		// Same little-endian order as writeIntLE, so it reads back what writeIntLE stored.
		return input[pos] & 0x000000FF | (input[pos + 1] << 8) & 0x0000FF00 | (input[pos + 2] << 16) & 0x00FF0000
				| (input[pos + 3] << 24) & 0xFF000000;
	}

	public static long parseLong(String str) {
		long value = 0;

		// Accepts one optional leading sign, then stops at the first non-digit: " -42abc" gives
		// -42 and "abc" gives 0. Digits beyond long range wrap around without an error.
		String tempStr = str.trim();
		int len = tempStr.length();
		boolean minus = false;
		for (int i = 0; i < len; i++) {
			char c = tempStr.charAt(i);

			if (i == 0) {
				if (c == '-') {
					minus = true;
					continue;
				} else if (c == '+') {
					continue;
				}
			}

			if (!(c >= '0' && c <= '9')) {
				break;
			} else {
				value *= 10;
				value += c - '0';
			}
		}
		if (minus) {
			value *= -1;
		}
		return value;
	}

	public static long parseHexLongOrDefault(String dataStr, long defVal) {
		// Only null or empty input returns the default; other text goes to parseHexLong, which
		// yields 0 when it starts with a non-hex character.
		if (dataStr == null || dataStr.length() == 0) {
			return defVal;
		} else {
			return parseHexLong(dataStr);
		}
	}

	private static Process execShell(String shellCmd, String cmd) {
		try {
			// Built as one string, so Runtime.exec splits it on whitespace; any failure to start
			// returns null.
			return Runtime.getRuntime().exec(shellCmd + " -c " + cmd);
		} catch (Throwable e) {
			return null;
		}
	}

	private synchronized static String readCpuSerial() {
		String serial = "";
		try {
			final String CMD_GET_CPU_INFO = "cat /proc/cpuinfo";
			Process shellProcess = Runtime.getRuntime().exec(CMD_GET_CPU_INFO);
			InputStreamReader isReader = new InputStreamReader(shellProcess.getInputStream());
			LineNumberReader lineReader = new LineNumberReader(isReader);
			// Reads at most 99 lines and takes the first line that contains SERIAL once
			// upper-cased.
			for (int count = 1; count < 100; count++) {
				String line = lineReader.readLine();
				try {
					if (line == null) {
						break;
					}
				} catch (Throwable e) {
					break;
				}
				line = line.toUpperCase(Locale.getDefault());
				if (line.indexOf("SERIAL") >= 0) {
					// Keeps the text after the first colon; with no colon indexOf gives -1, so the
					// whole line is kept.
					line = line.substring(line.indexOf(":") + 1, line.length());
					serial = line.trim().toUpperCase(Locale.getDefault());
					break;
				}
			}
		} catch (Throwable e) {
			;
		}
		return serial == null ? "" : serial;
	}

	public synchronized static String getDeviceSerial(Context context) {
		String imei = getImei(context);
		// isAllZeros is also true for null and empty strings, so an empty IMEI moves on to the
		// next source.
		String deviceUniqueId = imei;
		// All zeros is invalid id
		if (isAllZeros(deviceUniqueId)) {
			// Try get device id from system property
			deviceUniqueId = getSerialProperty();
			// All zeros is invalid id
			if (isAllZeros(deviceUniqueId)) {
				// Try get id from cpu serial
				deviceUniqueId = readCpuSerial();
				// All zeros is invalid id
				if (isAllZeros(deviceUniqueId)) {
					// Fall back to the IMEI
					deviceUniqueId = imei;
				}
			}
		}
		return deviceUniqueId;
	}

	public static boolean isHexDigit(char c) {
		// ASCII hex digits in either case.
		return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
	}

	public synchronized static boolean executeShellCommand(Context context, String cmd) {
		boolean testResult = true;
		try {
			// 模拟器上直接执行
			if (isEmulator(context)) {
				// Commands starting with date are not run and count as success here. A trailing &
				// is stripped and the command is then run and awaited like any other.
				if (!cmd.startsWith("date")) {
					if (cmd.endsWith("&")) {
						String realCommand = cmd.substring(0, cmd.length() - 1);
						Process shellProcess = Runtime.getRuntime().exec(realCommand);
						shellProcess.waitFor();
						shellProcess.destroy();
					} else {
						Process shellProcess = Runtime.getRuntime().exec(cmd);
						shellProcess.waitFor();
						shellProcess.destroy();
					}
				}
			} else {
				// Off an emulator the command always goes through a RootShell opened with true.
				testResult = false;
			}
		} catch (Throwable e) {
			// Any exception while running directly also falls back to RootShell.
			testResult = false;
		}

		if (!testResult) {
			RootShell shell = new RootShell(context, true);
			return shell.executeCommand(cmd);
		} else {
			return testResult;
		}
	}

	private static byte hexValue(char c) {
		if (c >= '0' && c <= '9') {
			return (byte) (c - '0');
		} else if (c >= 'a' && c <= 'f') {
			return (byte) (c - 'a' + 10);
		} else if (c >= 'A' && c <= 'F') {
			return (byte) (c - 'A' + 10);
		} else {
			// -1 for non-hex characters; the callers here pass only characters already checked
			// with isHexDigit.
			return (byte) -1;
		}
	}

	public static long parseHexLong(String dataStr) {
		int validcount = dataStr.length();
		// Only the leading run of hex digits is used: "1Fzz" reads as 0x1F.
		for (int i = 0; i < dataStr.length(); i++) {
			if (!isHexDigit(dataStr.charAt(i))) {
				validcount = i;
				break;
			}
		}

		if (validcount == 0) {
			return 0L;
		} else {
			byte[] valbytes = parseHex(dataStr.substring(0, validcount));
			if (valbytes == null) {
				return 0L;
			} else {
				long value = 0L;
				int len = valbytes.length;
				for (int i = 0; i < len; i++) {
					// Bytes are folded most significant first: "ABC" parses to 0A BC and gives
					// 0xABC. Beyond 16 digits the high bytes are shifted out.
					value = (value << 8) | (valbytes[i] & 0x000000FF);
				}
				return value;
			}
		}
	}

	public synchronized static String getSubscriberId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String subscriberId = "";
		if (tm != null) {
			subscriberId = tm.getSubscriberId();
			// Trimmed and upper-cased; an empty string when there is no telephony service or no
			// id.
			subscriberId = subscriberId == null ? "" : subscriberId.trim().toUpperCase(Locale.getDefault());
		}
		return subscriberId;
	}

	public static boolean isEmulator(Context context) {
		try {
			// Both an IMEI of fifteen zeros and the model name sdk are needed. Calling getImei
			// here also sets its cache.
			boolean bImeiEmpty = "000000000000000".equals(getImei(context));
			boolean bSdkDevice = "sdk".equals(Build.MODEL);

			if (bImeiEmpty && bSdkDevice) {
				return true;
			} else {
				return false;
			}
		} catch (Throwable e) {
			return false;
		}
	}

	private static boolean isAllZeros(String str) {
		// Null counts as all zeros, and so does an empty string since the loop never runs.
		if (str == null) {
			return true;
		}
		for (int i = 0, len = str.length(); i < len; i++) {
			if (str.charAt(i) != '0') {
				return false;
			}
		}
		return true;
	}

	public static boolean isRooted(Context context) {
		// 先排除模拟器
		if (isEmulator(context)) {
			// An emulator counts as rooted without further checks.
			return true;
		}

		// 尝试运行 date 命令
		if (SystemUtils.executeShellCommand(context, "date")) {
			return true;
		}

		// 尝试列出安全目录文件
		FileListing fileListing = new RootShell(context, true).listFiles("/", true, null);

		// 是否能成功列出安全目录文件决定了测试结果
		return (fileListing == null || fileListing.entries.size() <= 1) ? false : true;
	}

	private static byte[] parseHex(String dataString) {
		if (dataString == null) {
			return null;
		}
		int count = dataString.length();
		// Each run of k hex digits yields (k + 1) / 2 bytes and runs are separated by at least one
		// other character, so this size is always enough.
		byte[] outBuffer = new byte[(count + 1) / 2];
		int outPos = 0;
		for (int i = 0; i < count; i++) {
			char ch = dataString.charAt(i);
			if (!SystemUtils.isHexDigit(ch)) {
				continue;
			}
			int hexDigits = 1;
			for (int j = i + 1; j < count; j++) {
				ch = dataString.charAt(j);
				if (SystemUtils.isHexDigit(ch)) {
					hexDigits++;
				} else {
					break;
				}
			}
			// An odd-length run puts its first digit alone in a byte: "ABC 1" gives 0A BC 01.
			if (hexDigits % 2 == 1) {
				outBuffer[outPos++] = hexValue(dataString.charAt(i));
				hexDigits--;
				i++;
			}
			while (hexDigits > 0) {
				outBuffer[outPos++] = (byte) ((hexValue(dataString.charAt(i)) << 4) | hexValue(dataString.charAt(i + 1)));
				hexDigits -= 2;
				i += 2;
			}
		}

		byte[] appropriateBuffer = null;
		// An empty string returns an empty array, text with no hex digits returns null, and
		// otherwise the array is cut to the bytes written.
		if (outPos == outBuffer.length) {
			appropriateBuffer = outBuffer;
		} else {
			if (outPos > 0) {
				appropriateBuffer = new byte[outPos];
				for (int i = 0; i < outPos; i++) {
					appropriateBuffer[i] = outBuffer[i];
				}
			}
		}

		return appropriateBuffer;
	}
}
