package cn.mc1.memsearch;

import cn.mc1.common.HexDataSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The target's 32-bit address space for the hex control. Pages are asked from the engine the
 * first time a row needs them and kept in a small cache.
 */
final class MemoryAccessor implements HexDataSource {
	/** Pages kept before the least recently used one is dropped. */
	private static final int MAX_PAGES = 64;

	final SearchSession session;
	private final LinkedHashMap pages = new LinkedHashMap(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry eldest) {
			return size() > MAX_PAGES;
		}
	};

	MemoryAccessor(SearchSession session) {
		this.session = session;
	}

	/** The cached page holding address, made empty when missing; nothing is asked. */
	final MemoryPage getPage(int address) {
		Integer key = Integer.valueOf(address & ~0xfff);
		MemoryPage page = (MemoryPage) this.pages.get(key);
		if (page == null) {
			page = new MemoryPage(this.session, key.intValue());
			this.pages.put(key, page);
		}
		return page;
	}

	/** The page holding offset; asks the engine for it once while it has no bytes. */
	final MemoryPage pageAt(long offset) {
		MemoryPage page = getPage((int) offset);
		if (page.data == null && !page.requested) {
			page.refresh((int) offset, false);
		}
		return page;
	}

	/** The byte at offset, or -1 when its page is not (yet) readable. */
	private int readByte(long offset) {
		if (offset < 0 || offset >= getSize()) {
			return -1;
		}
		MemoryPage page = pageAt(offset);
		if (page.data == null) {
			return -1;
		}
		return page.data[(int) offset & 0xfff] & 0xff;
	}

	/** n bytes little-endian from offset, or null when one of them is unreadable. */
	private Integer readLE(long offset, int n) {
		int v = 0;
		for (int i = 0; i < n; i++) {
			int b = readByte(offset + i);
			if (b < 0) {
				return null;
			}
			v |= b << (8 * i);
		}
		return Integer.valueOf(v);
	}

	@Override
	public final long getSize() {
		return 0x100000000L;
	}

	@Override
	public final Integer getUnsignedByte(long offset) {
		return readLE(offset, 1);
	}

	@Override
	public final Integer getUnsignedShort(long offset) {
		return readLE(offset, 2);
	}

	@Override
	public final Integer getUnsignedInt(long offset) {
		return readLE(offset, 4);
	}

	/** A keypad nibble: written through the engine, then the page is read again. */
	@Override
	public final boolean setByte(long offset, byte value) {
		MemoryPage page = pageAt(offset);
		if (page.data == null) {
			return false;
		}
		page.data[(int) offset & 0xfff] = value;
		this.session.writeValue((int) offset, value & 0xff, 1);
		page.refresh((int) offset, false);
		return true;
	}
}
