package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.SystemUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Licence of this device. LicenseImportHandler copies the chosen file to files/license.dat, which
 * holds two lines: the registration id the register dialog shows (device id, "-", three hex digits
 * of checksum) and the licence code the seller issued for it. A file counts only when its id is
 * this device's, with the right checksum and not blacklisted, and the SHA-256 of its code is the
 * seller's digest. The seller's codes are not part of this source: ISSUER_DIGEST is a random
 * value whose preimage nobody holds, so no file made from this tree passes.
 */
final class LicenseManager {
	static final String FILE_NAME = "license.dat";

	private static final byte[] ISSUER_DIGEST = {
		(byte) 0xed, 0x16, 0x56, 0x18, (byte) 0x90, (byte) 0x8c, (byte) 0x8c, (byte) 0x85,
		(byte) 0x84, (byte) 0xfd, 0x7a, (byte) 0x8a, 0x62, 0x2a, (byte) 0xb9, 0x71,
		0x3a, 0x7b, (byte) 0x87, 0x60, (byte) 0xc4, 0x0a, (byte) 0x85, 0x4c,
		(byte) 0xef, (byte) 0x82, (byte) 0xcd, 0x1a, (byte) 0xbc, (byte) 0xb4, (byte) 0x8b, (byte) 0xbe };

	// Ids shared by many devices (emulators, placeholder values), which cannot be registered
	private static final String[] BLACKLIST = { "000000000000000", "004999010640000",
		"012345678912345", "123456789012345", "UNKNOWN" };

	private String text = "";

	// True when the device id is blacklisted
	static boolean isKeyValid(String id) {
		if (id == null) {
			return false;
		}
		String s = id.trim().toUpperCase(Locale.US);
		for (int i = 0; i < BLACKLIST.length; i++) {
			if (BLACKLIST[i].equals(s)) {
				return true;
			}
		}
		return false;
	}

	final boolean checkLicense(Context context) {
		text = "";
		try {
			String id = SystemUtils.getDeviceSerial(context);
			if (id == null || id.length() < 4 || isKeyValid(id)) {
				return false;
			}
			File f = new File(context.getFilesDir(), FILE_NAME);
			if (!f.isFile()) {
				return false;
			}
			BufferedReader reader = new BufferedReader(new FileReader(f));
			String line = reader.readLine();
			String code = reader.readLine();
			reader.close();
			if (line == null || code == null || !line.trim().equals(Dialogs.appendChecksum(id))) {
				return false;
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(code.trim().getBytes("UTF-8"));
			if (!MessageDigest.isEqual(digest, ISSUER_DIGEST)) {
				return false;
			}
			text = line.trim();
			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	// The registered id, sent to the engine once the licence is valid
	final String getDisplayText() {
		return text;
	}
}
