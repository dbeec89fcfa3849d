package cn.mc1.memsearch;

/**
 * One 4 KiB page of the target's memory. data stays null until the engine sends the page (reply
 * 62); an unreadable page never gets any.
 */
final class MemoryPage {
	int address;
	byte[] data = null;
	/** The page has been asked for. */
	boolean requested = false;
	private final SearchSession session;

	MemoryPage(SearchSession session, int address) {
		this.session = session;
		this.address = address;
	}

	/** Asks the engine for the page holding address again; drop forgets the bytes shown now. */
	final void refresh(int address, boolean drop) {
		if (drop) {
			this.data = null;
		}
		this.requested = true;
		this.session.requestPage(address & ~0xfff);
	}
}
