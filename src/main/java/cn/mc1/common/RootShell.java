package cn.mc1.common;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs commands as root. "su -c" would split a command at its spaces, so su starts a plain shell
 * and the command goes to that shell on its input.
 */
public final class RootShell {
	private static final Pattern TOKEN = Pattern.compile("\\S+");
	private static final Pattern ISO_DATE = Pattern.compile("(\\d{4}-\\d{2}-\\d{2})(?:_(\\d{1,2}:\\d{2}))?");
	private static final Pattern TIME = Pattern.compile("\\d{1,2}:\\d{2}(:\\d{2}(\\.\\d+)?)?");
	private static final Pattern MONTH = Pattern.compile("[A-Za-z]{3}");
	private static final Pattern DAY_OR_YEAR = Pattern.compile("\\d{1,2}|\\d{4}");

	private final Context context;
	/** Lists names starting with a dot too. */
	private final boolean showHidden;

	public RootShell(Context ctx, boolean showHidden) {
		this.context = ctx;
		this.showHidden = showHidden;
	}

	/** Quotes s for the shell. */
	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/** Runs script in a root shell; returns its standard output, or null when it fails. */
	private byte[] run(String script) {
		Process p = null;
		try {
			p = SystemUtils.execSu("sh");
			OutputStream os = p.getOutputStream();
			os.write((script + "\nexit $?\n").getBytes("UTF-8"));
			os.close();
			InputStream is = p.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return p.waitFor() == 0 ? out.toByteArray() : null;
		} catch (Throwable e) {
			return null;
		} finally {
			if (p != null) {
				p.destroy();
			}
		}
	}

	/** True when cmd ran as root and ended with status 0. A trailing '&' leaves it running. */
	public final boolean executeCommand(String cmd) {
		// Output is dropped so a command left running never blocks on a full pipe.
		return run("( " + cmd + " ) >/dev/null 2>&1") != null;
	}

	/** The file's bytes, or null when it cannot be read. */
	public final byte[] loadFile(String path) {
		return run("cat " + quote(path) + " 2>/dev/null");
	}

	/** Writes data to path through a file in the cache folder, copied as root. */
	public final boolean saveFile(String path, byte[] data) {
		File tmp = null;
		try {
			tmp = File.createTempFile("save", ".tmp", context.getCacheDir());
			FileOutputStream fos = new FileOutputStream(tmp);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			return run("cat " + quote(tmp.getPath()) + " > " + quote(path) + " 2>/dev/null") != null;
		} catch (Throwable e) {
			return false;
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
		}
	}

	/**
	 * Lists path (null means "/"): directories first, then files, each by name. dirsOnly drops
	 * files; filter, when set, decides which rows stay. A listing that cannot be made has no rows.
	 */
	public final FileListing listFiles(String path, boolean dirsOnly, EntryFilter filter) {
		FileListing listing = new FileListing();
		if (path == null || path.length() == 0) {
			path = "/";
		}
		File dir = new File(path);
		listing.path = dir.getPath();
		String opts = this.showHidden ? "-la" : "-l";
		// Directories get a trailing slash in the path so a link to one is listed inside.
		String target = quote(listing.path.endsWith("/") ? listing.path : listing.path + "/");
		byte[] out = run("ls " + opts + " --time-style=+%Y-%m-%d_%H:%M " + target + " 2>/dev/null || ls " + opts
				+ " " + target + " 2>/dev/null");
		if (out == null) {
			return listing;
		}
		ArrayList<FileEntry> rows = new ArrayList<FileEntry>();
		for (String line : new String(out).split("\n")) {
			FileEntry e = parseLine(line, dir);
			if (e == null || e.name.equals(".") || e.name.equals("..")) {
				continue;
			}
			if (!this.showHidden && e.name.startsWith(".")) {
				continue;
			}
			if (dirsOnly && !e.directory) {
				continue;
			}
			if (filter != null && !filter.accept(e)) {
				continue;
			}
			rows.add(e);
		}
		Collections.sort(rows, new Comparator<FileEntry>() {
			@Override
			public int compare(FileEntry a, FileEntry b) {
				if (a.directory != b.directory) {
					return a.directory ? -1 : 1;
				}
				return a.name.compareToIgnoreCase(b.name);
			}
		});
		if (dir.getParent() != null) {
			FileEntry up = new FileEntry();
			up.name = "..";
			up.directory = true;
			listing.entries.add(up);
		}
		listing.entries.addAll(rows);
		return listing;
	}

	/**
	 * Reads one line of "ls -l" as GNU (ISO time style or the default), toybox or toolbox print
	 * it; null for lines that are not entries.
	 */
	static FileEntry parseLine(String line, File dir) {
		if (line.length() < 10 || "-dlcbps".indexOf(line.charAt(0)) < 0) {
			return null;
		}
		ArrayList<String> tok = new ArrayList<String>();
		ArrayList<Integer> end = new ArrayList<Integer>();
		Matcher m = TOKEN.matcher(line);
		while (m.find()) {
			tok.add(m.group());
			end.add(m.end());
		}
		int last = -1;
		String date = "";
		int dateAt = -1;
		for (int i = 2; i < tok.size() - 1 && last < 0; i++) {
			Matcher d = ISO_DATE.matcher(tok.get(i));
			if (d.matches()) {
				dateAt = i;
				date = d.group(1);
				last = i;
				if (d.group(2) != null) {
					date += " " + d.group(2);
				} else if (i + 2 < tok.size() && TIME.matcher(tok.get(i + 1)).matches()) {
					// Seconds and fractions, if printed, are cut off.
					String t = tok.get(i + 1);
					date += " " + t.substring(0, Math.min(t.length(), t.indexOf(':') + 3));
					last = i + 1;
				}
			} else if (i + 3 < tok.size() && MONTH.matcher(tok.get(i)).matches()
					&& DAY_OR_YEAR.matcher(tok.get(i + 1)).matches()
					&& (TIME.matcher(tok.get(i + 2)).matches() || DAY_OR_YEAR.matcher(tok.get(i + 2)).matches())) {
				dateAt = i;
				date = tok.get(i) + " " + tok.get(i + 1) + " " + tok.get(i + 2);
				last = i + 2;
			}
		}
		if (last < 0) {
			return null;
		}
		FileEntry e = new FileEntry();
		String name = line.substring(end.get(last)).trim();
		char kind = line.charAt(0);
		if (kind == 'l') {
			int arrow = name.indexOf(" -> ");
			if (arrow >= 0) {
				name = name.substring(0, arrow);
			}
			e.directory = new File(dir, name).isDirectory();
		} else {
			e.directory = kind == 'd';
		}
		e.name = name;
		e.date = date;
		String size = tok.get(dateAt - 1);
		if (size.matches("\\d+")) {
			e.size = Long.parseLong(size);
		}
		return e;
	}
}
