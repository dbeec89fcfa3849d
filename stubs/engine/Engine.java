// Stand-in for the app's native memory engine, which is not available here. Plain JDK 17, run as
// `java Engine.java <port>` (res/raw/gamekillerengine does so): it connects back to the app on
// 127.0.0.1:<port> and answers the app's packets by reading and writing the target's
// /proc/<pid>/mem (run it as root). Addresses are 32-bit, so searches cover the readable,
// writable regions below 4 GiB. The Dalvik heap walk is not rebuilt: those requests get a plain
// answer from what was sent.

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public final class Engine {
	static final int FIT = 7000; // most records that reply 42 carries
	static final long LIMIT = 1L << 32;

	final DataInputStream in;
	final OutputStream out;
	int pid = 0; // target
	boolean paused = false;
	int maxResults = 2000000; // set by 0x22
	RandomAccessFile mem = null;
	final ArrayList<Res> items = new ArrayList<>(); // search items, each with its results
	int current = -1;

	/** Results: address, type mask (1 byte, 2 word, 4 dword, 8 float) and last value. */
	static final class Res {
		int n;
		int[] a = new int[64], v = new int[64];
		byte[] t = new byte[64];

		void add(long addr, int type, int val) {
			if (n == a.length) {
				a = Arrays.copyOf(a, n * 2);
				v = Arrays.copyOf(v, n * 2);
				t = Arrays.copyOf(t, n * 2);
			}
			a[n] = (int) addr;
			t[n] = (byte) type;
			v[n++] = val;
		}

		void set(int j, int i, int type, int val) { // record i kept as j
			a[j] = a[i];
			t[j] = (byte) type;
			v[j] = val;
		}

		int find(int addr) {
			for (int i = 0; i < n; i++) if (a[i] == addr) return i;
			return -1;
		}

		void remove(int i) {
			for (int j = i + 1; j < n; j++) set(j - 1, j, t[j], v[j]);
			n--;
		}

		long at(int i) {
			return a[i] & 0xFFFFFFFFL;
		}

		/** First record at or above addr; records must be in address order (see sort). */
		int lowerBound(long addr) {
			int lo = 0, hi = n;
			while (lo < hi) {
				int mid = (lo + hi) >>> 1;
				if (at(mid) < addr) lo = mid + 1;
				else hi = mid;
			}
			return lo;
		}

		void sort() {
			long[][] r = new long[n][];
			for (int i = 0; i < n; i++) r[i] = new long[] { at(i), t[i], v[i] };
			Arrays.sort(r, (x, y) -> Long.compare(x[0], y[0]));
			for (int i = 0; i < n; i++) {
				a[i] = (int) r[i][0];
				t[i] = (byte) r[i][1];
				v[i] = (int) r[i][2];
			}
		}
	}

	/** Decides per address which of the allowed types match; 0 drops it. */
	interface Test {
		int test(int allowed, int raw, int old);
	}

	Engine(Socket s) throws IOException {
		in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
		out = s.getOutputStream();
	}
	public static void main(String[] args) throws Exception {
		Socket s = new Socket();
		s.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0].trim())), 10000);
		s.setTcpNoDelay(true);
		Engine e = new Engine(s);
		try {
			e.loop();
		} catch (EOFException | SocketException end) {
			// the app closed the connection
		} finally {
			e.detach();
			s.close();
		}
	}

	// ---- packets in and out ----

	int readInt() throws IOException {
		return Integer.reverseBytes(in.readInt());
	}

	byte[] readBytes(int n) throws IOException {
		byte[] b = new byte[Math.max(0, n)];
		in.readFully(b);
		return b;
	}

	/** One write per packet: id, payload length, payload (little-endian). */
	void reply(int id, byte[] p) throws IOException {
		byte[] b = new byte[4 + p.length];
		putInt(b, 0, id & 0xFFFF | p.length << 16);
		System.arraycopy(p, 0, b, 4, p.length);
		out.write(b);
		out.flush();
	}

	void reply(int id, int... ints) throws IOException {
		byte[] p = new byte[ints.length * 4];
		for (int i = 0; i < ints.length; i++) putInt(p, i * 4, ints[i]);
		reply(id, p);
	}

	static void putInt(byte[] b, int at, int v) {
		for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >> (8 * i));
	}

	void loop() throws IOException {
		for (;;) {
			int op = in.read();
			if (op < 0) return;
			try {
				if (!handle(op)) return;
			} catch (RuntimeException e) {
				e.printStackTrace(); // keep serving; the app spins if the engine goes away
			}
		}
	}

	/** Handles one packet; false on 0x21. */
	boolean handle(int op) throws IOException {
		switch (op) {
		case 0x1E: { int p = readInt(); in.readByte(); attach(p); break; }
		case 0x1F: case 0x24: readInt(); break; // app pid, search mode: nothing to do
		case 0x20: pause(in.readByte() != 0); reply(32, new byte[] { (byte) (paused ? 1 : 0) }); break;
		case 0x21: return false;
		case 0x22: maxResults = Math.max(1, readInt()); break;
		case 0x23: case 0x25: case 0x2D: readBytes(readInt() - 5); break; // paths, package entry
		case 0x2C: readBytes(readInt()); break; // licence text
		case 0x26: { int v = readInt(); exact(v, readInt()); reply(38, cur().n); break; }
		case 0x27: { int code = in.readByte(); fuzzy(code, in.readByte() & 15); reply(39, cur().n); break; }
		case 0x28: union(); reply(40, cur().n); break;
		case 0x29: readBytes(13); reply(41, new byte[9]); break; // ad offers are not rebuilt
		case 0x2A: results(); break;
		case 0x2B: { int a = readInt(), v = readInt(); write(a, v, in.readByte()); reply(43, 0); break; }
		case 0x2E: { int i = readInt(); if (i >= 0 && i < cur().n) cur().remove(i); reply(43, cur().n); break; }
		case 0x2F: addAddress(readInt(), in.readByte()); reply(43, cur().n); break;
		case 0x30: { int i = cur().find(readInt()); if (i >= 0) cur().remove(i); reply(43, cur().n); break; }
		case 0x31: cur().n = 0; reply(43, 0); break;
		case 0x32: stored(readInt()); break;
		case 0x33: writeList(readInt()); break;
		case 0x35: items.add(new Res()); if (current < 0) current = 0; break;
		case 0x36: select(readInt()); break;
		case 0x37: removeItem(readInt()); break;
		case 0x38: objects(); break;
		case 0x39: case 0x3A: readBytes(12); reply(59, new byte[0]); break;
		case 0x3D: dump(); break;
		case 0x3E: page(readInt()); break;
		case 0x3F: maps(); break;
		case 0x41: refine(cur(), in.readByte(), (allowed, raw, old) -> allowed, false); reply(43, cur().n); break;
		case 0x42: filterValues(readInt(), readInt()); reply(43, cur().n); break;
		case 0x43: filterAddresses(readInt(), readInt()); reply(43, cur().n); break;
		default: System.err.println("engine: unknown packet " + op);
		}
		return true;
	}

	// ---- target ----

	void attach(int p) throws IOException {
		detach();
		items.clear();
		current = -1;
		if (p == 0) return; // no target (the app sends this after a 52)
		pid = p;
		if (mapLines().isEmpty()) return; // gone: 52 was sent
		try {
			mem = new RandomAccessFile("/proc/" + p + "/mem", "rw");
		} catch (IOException e) {
			mem = new RandomAccessFile("/proc/" + p + "/mem", "r");
		}
		reply(30, p);
	}

	void detach() {
		if (paused) pause(false);
		try (RandomAccessFile m = mem) {
		} catch (IOException e) {
		}
		mem = null;
		pid = 0;
	}

	void pause(boolean on) {
		if (pid == 0 || on == paused) return;
		try {
			new ProcessBuilder("kill", on ? "-STOP" : "-CONT", "" + pid).inheritIO().start().waitFor();
			paused = on;
		} catch (Exception e) {
			System.err.println("engine: kill failed: " + e);
		}
	}

	/** The target's map lines; a gone target is reported with 52 (-1, 2) and dropped. */
	List<String> mapLines() throws IOException {
		if (pid == 0) return List.of();
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get("/proc/" + pid + "/maps"));
		} catch (IOException e) {
			lines = List.of();
		}
		if (lines.isEmpty()) {
			detach(); // gone
			reply(52, -1, 2);
		}
		return lines;
	}

	/** Readable, writable regions below 4 GiB as {start, end}. */
	List<long[]> regions() throws IOException {
		List<long[]> r = new ArrayList<>();
		for (String l : mapLines()) {
			String[] f = l.trim().split("\\s+");
			String[] se = f[0].split("-");
			long s = Long.parseUnsignedLong(se[0], 16), e = Long.parseUnsignedLong(se[1], 16);
			if (Long.compareUnsigned(e, LIMIT) > 0) e = LIMIT;
			String path = f.length > 5 ? f[5] : "";
			boolean dev = path.startsWith("/dev/") && !path.startsWith("/dev/zero");
			if (Long.compareUnsigned(s, e) < 0 && f[1].startsWith("rw") && !dev) r.add(new long[] { s, e });
		}
		return r;
	}

	byte[] read(long addr, int len) {
		if (mem == null) return null;
		try {
			byte[] b = new byte[len];
			mem.seek(addr);
			mem.readFully(b);
			return b;
		} catch (IOException e) {
			return null;
		}
	}

	/** The widest width a type mask needs: float and dword 4, word 2, byte 1 (0 counts as 4). */
	static int width(int type) {
		return (type & 12) != 0 || (type & 15) == 0 ? 4 : (type & 2) != 0 ? 2 : 1;
	}

	/** Current value at addr (zero-extended to the type's width), or null when unreadable. */
	Integer value(int addr, int type) {
		byte[] b = read(addr & 0xFFFFFFFFL, width(type));
		if (b == null) return null;
		int v = 0;
		for (int i = 0; i < b.length; i++) v |= (b[i] & 0xFF) << (8 * i);
		return v;
	}

	void write(int addr, int value, int type) {
		if (mem == null) return;
		byte[] b = new byte[width(type)];
		for (int i = 0; i < b.length; i++) b[i] = (byte) (value >> (8 * i));
		try {
			mem.seek(addr & 0xFFFFFFFFL);
			mem.write(b);
		} catch (IOException e) {
			System.err.println("engine: write failed at " + Integer.toHexString(addr) + ": " + e);
		}
	}

	// ---- search ----

	Res cur() {
		if (items.isEmpty()) {
			items.add(new Res());
			current = 0;
		}
		if (current < 0 || current >= items.size()) current = items.size() - 1;
		return items.get(current);
	}

	/** Every aligned address of the allowed types in the regions that passes the test. */
	Res scan(int types, Test test) throws IOException {
		Res r = new Res();
		int step = (types & 1) != 0 ? 1 : (types & 2) != 0 ? 2 : 4;
		for (long[] g : regions()) {
			if (g[1] - g[0] > (256 << 20)) continue;
			byte[] b = read(g[0], (int) (g[1] - g[0]));
			if (b == null) continue;
			for (int p = 0; p < b.length && r.n < maxResults; p += step) {
				int left = b.length - p;
				int allowed = (p & 3) == 0 ? 15 : (p & 1) == 0 ? 3 : 1; // regions start page-aligned
				if (left < 4) allowed &= 3;
				if (left < 2) allowed &= 1;
				allowed &= types;
				if (allowed == 0) continue;
				int raw = 0;
				for (int i = 0; i < Math.min(4, left); i++) raw |= (b[p + i] & 0xFF) << (8 * i);
				int m = test.test(allowed, raw, raw);
				if (m != 0) r.add(g[0] + p, m, raw);
			}
		}
		return r;
	}

	/** Keeps the current results that pass the test, with the types that passed (and their values). */
	void refine(Res r, int types, Test test, boolean update) throws IOException {
		if (mapLines().isEmpty()) r.n = 0; // gone: 52 was sent
		int j = 0;
		for (int i = 0; i < r.n; i++) {
			int allowed = (r.t[i] & 15) == 0 ? 4 : r.t[i] & 15;
			if (types != 0) allowed &= types;
			Integer raw = allowed == 0 ? null : value(r.a[i], allowed);
			int m = raw == null ? 0 : test.test(allowed, raw, r.v[i]);
			if (m != 0) r.set(j++, i, m, update ? raw : r.v[i]);
		}
		r.n = j;
	}

	static int exactMatch(int mask, int raw, int v) {
		int m = 0;
		if ((mask & 1) != 0 && (byte) raw == (byte) v) m |= 1;
		if ((mask & 2) != 0 && (short) raw == (short) v) m |= 2;
		if ((mask & 4) != 0 && raw == v) m |= 4;
		// float: its whole part equals the value
		if ((mask & 8) != 0 && Math.floor(Float.intBitsToFloat(raw)) == v) m |= 8;
		return m;
	}

	void exact(int value, int types) throws IOException {
		Test t = (allowed, raw, old) -> exactMatch(allowed, raw, value);
		Res r = cur();
		if (r.n == 0) items.set(current, scan(types, t));
		else refine(r, types, t, true);
	}

	/** code 1 unchanged, 2 less, 3 bigger, anything else changed. */
	static int compare(int mask, int raw, int old, int code) {
		int m = 0;
		for (int t = 1; t <= 8; t <<= 1) {
			if ((mask & t) == 0) continue;
			int c;
			boolean same;
			if (t == 8) {
				c = Float.compare(Float.intBitsToFloat(raw), Float.intBitsToFloat(old));
				same = raw == old;
			} else {
				int sh = t == 1 ? 24 : t == 2 ? 16 : 0; // sign-extend byte and word
				c = Integer.compare(raw << sh >> sh, old << sh >> sh);
				same = c == 0;
			}
			if (code == 1 ? same : code == 2 ? c < 0 : code == 3 ? c > 0 : !same) m |= t;
		}
		return m;
	}

	void fuzzy(int code, int types) throws IOException {
		Res r = cur();
		if (r.n == 0) {
			// first step: remember every aligned value of the type
			items.set(current, scan(types == 0 ? 4 : types, (allowed, raw, old) -> allowed));
		} else {
			refine(r, types, (allowed, raw, old) -> compare(allowed, raw, old, code), true);
		}
	}

	/** 0x28: places where all values lie within range bytes of each other. */
	void union() throws IOException {
		int n = in.readByte() & 0xFF;
		int[] vals = new int[n], types = new int[n];
		int all = 0;
		for (int i = 0; i < n; i++) {
			vals[i] = readInt();
			types[i] = in.readByte() & 15;
			all |= types[i];
		}
		int range = readInt();
		Test t = (allowed, raw, old) -> {
			int m = 0;
			for (int i = 0; i < n; i++) m |= exactMatch(allowed & types[i], raw, vals[i]);
			return m;
		};
		Res r = cur(), hits;
		if (r.n == 0) {
			hits = scan(all, t);
		} else {
			refine(r, all, t, true);
			hits = r;
		}
		hits.sort();
		int[] bits = new int[hits.n]; // which values each hit holds
		for (int h = 0; h < hits.n; h++) {
			for (int i = 0; i < n; i++) {
				if (exactMatch(hits.t[h] & types[i], hits.v[h], vals[i]) != 0) bits[h] |= 1 << i;
			}
		}
		boolean[] keep = new boolean[hits.n];
		for (int h = 0; h < hits.n && n > 0; h++) {
			if ((bits[h] & 1) == 0) continue;
			long at = hits.at(h);
			int[] found = new int[n];
			found[0] = h;
			boolean ok = true;
			for (int i = 1; i < n && ok; i++) {
				found[i] = -1;
				for (int k = hits.lowerBound(at - range); k < hits.n && hits.at(k) <= at + range; k++) {
					if ((bits[k] & (1 << i)) != 0) {
						found[i] = k;
						break;
					}
				}
				ok = found[i] >= 0;
			}
			if (ok) {
				keep[h] = true; // and every other value's hit in the window, not just the first
				for (int k = hits.lowerBound(at - range); k < hits.n && hits.at(k) <= at + range; k++) {
					if ((bits[k] & ~1) != 0) keep[k] = true;
				}
			}
		}
		Res res = new Res();
		for (int h = 0; h < hits.n; h++) {
			if (keep[h]) res.add(hits.a[h] & 0xFFFFFFFFL, hits.t[h], hits.v[h]);
		}
		items.set(current, res);
	}

	// ---- results ----

	/** Reply 42: flag 1 and records (address, current value, type) when they fit, else flag 0, count. */
	void results() throws IOException {
		Res r = cur();
		if (r.n > FIT) {
			byte[] p = new byte[5];
			putInt(p, 1, r.n);
			reply(42, p);
			return;
		}
		byte[] p = new byte[1 + r.n * 9];
		p[0] = 1;
		for (int i = 0; i < r.n; i++) {
			Integer v = value(r.a[i], r.t[i]);
			putInt(p, 1 + i * 9, r.a[i]);
			putInt(p, 5 + i * 9, v == null ? 0 : v);
			p[9 + i * 9] = r.t[i];
		}
		reply(42, p);
	}

	void addAddress(int addr, int type) {
		Res r = cur();
		int i = r.find(addr);
		Integer v = value(addr, type);
		if (i >= 0) r.set(i, i, type, v == null ? 0 : v);
		else r.add(addr & 0xFFFFFFFFL, type, v == null ? 0 : v);
	}

	/** 0x32: reply 50 with address, current value, type of each readable stored entry. */
	void stored(int len) throws IOException {
		byte[] b = readBytes(len - 5);
		byte[] p = new byte[Math.min(b.length / 5, 65535 / 9) * 9];
		int k = 0;
		for (int i = 0; i + 5 <= b.length && k < p.length; i += 5) {
			int addr = getInt(b, i), type = b[i + 4];
			Integer v = value(addr, type);
			if (v == null) continue;
			putInt(p, k, addr);
			putInt(p, k + 4, v);
			p[k + 8] = (byte) type;
			k += 9;
		}
		reply(50, Arrays.copyOf(p, k));
	}

	/** 0x33: writes each (address, type, value); no reply. */
	void writeList(int len) throws IOException {
		byte[] b = readBytes(len - 5);
		for (int i = 0; i + 9 <= b.length; i += 9) write(getInt(b, i), getInt(b, i + 5), b[i + 4]);
	}

	static int getInt(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	/** 0x42: keeps results whose current value lies in lo..hi (signed; float for float-only results). */
	void filterValues(int lo, int hi) throws IOException {
		refine(cur(), 0, (allowed, raw, old) -> {
			int sh = 32 - 8 * width(allowed);
			double d = allowed == 8 ? Float.intBitsToFloat(raw) : raw << sh >> sh;
			return d >= lo && d <= hi ? allowed : 0;
		}, false);
	}

	void filterAddresses(int lo, int hi) {
		Res r = cur();
		int j = 0;
		for (int i = 0; i < r.n; i++) {
			if (Integer.compareUnsigned(r.a[i], lo) >= 0 && Integer.compareUnsigned(r.a[i], hi) <= 0) {
				r.set(j++, i, r.t[i], r.v[i]);
			}
		}
		r.n = j;
	}

	// ---- search items ----

	/** 0x36: makes an item current; reply 54, on which the app takes the position and refetches. */
	void select(int index) throws IOException {
		cur();
		if (index >= 0 && index < items.size()) current = index;
		reply(54, items.size(), current);
	}

	/** 0x37: removes an item; reply 54 (items left, current index). */
	void removeItem(int index) throws IOException {
		if (index >= 0 && index < items.size()) {
			items.remove(index);
			if (index < current) current--;
			if (current >= items.size()) current = items.size() - 1;
		}
		reply(54, items.size(), current);
	}

	// ---- variable viewer, memory editor ----

	/** 0x38: no Dalvik heap here; the root list names each class sent, then 59. */
	void objects() throws IOException {
		if (in.readByte() == 0) {
			int n = readInt();
			for (int i = 0; i < n; i++) {
				byte[] sig = readBytes(in.readByte() & 0xFF);
				byte[] p = new byte[13 + sig.length]; // address 0, type 0, object 0, signature
				putInt(p, 9, sig.length);
				System.arraycopy(sig, 0, p, 13, sig.length);
				reply(56, p);
			}
		} else {
			readBytes(9);
		}
		reply(59, new byte[0]);
	}

	/** 0x3E: reply 62 with the page address and its 4096 bytes, when readable. */
	void page(int addr) throws IOException {
		long at = addr & 0xFFFFF000L;
		byte[] b = pid == 0 ? null : read(at, 4096);
		if (b == null) return;
		byte[] p = new byte[4100];
		putInt(p, 0, (int) at);
		System.arraycopy(b, 0, p, 4, 4096);
		reply(62, p);
	}

	/** 0x3F: one reply 64 per map line below 4 GiB, with 8-digit addresses, then 63. */
	void maps() throws IOException {
		for (String l : mapLines()) {
			int sp = l.indexOf(' ');
			String[] se = l.substring(0, sp).split("-");
			long s = Long.parseUnsignedLong(se[0], 16), e = Long.parseUnsignedLong(se[1], 16);
			if (Long.compareUnsigned(e, LIMIT) > 0) continue;
			String line = String.format("%08x-%08x %s", s, e, l.substring(sp + 1));
			reply(64, line.getBytes(StandardCharsets.UTF_8));
		}
		reply(63, new byte[0]);
	}

	/** 0x3D: writes each range's bytes (unreadable pages as zeros) to path/start-end.bin; reply 61. */
	void dump() throws IOException {
		String path = new String(readBytes(readInt()), StandardCharsets.UTF_8);
		int n = readInt();
		for (int i = 0; i < n; i++) {
			long s = readInt() & 0xFFFFFFFFL, e = readInt() & 0xFFFFFFFFL;
			File f = new File(path, String.format("%08x-%08x.bin", s, e));
			try (OutputStream o = new BufferedOutputStream(new FileOutputStream(f))) {
				for (long at = s; at < e; at += 4096) {
					int len = (int) Math.min(4096, e - at);
					byte[] b = read(at, len);
					o.write(b == null ? new byte[len] : b);
				}
			} catch (IOException x) {
				System.err.println("engine: dump to " + f + " failed: " + x);
			}
		}
		reply(61, new byte[0]);
	}
}
