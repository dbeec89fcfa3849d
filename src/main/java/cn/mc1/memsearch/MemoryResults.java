/*
 * Holds search results in two vectors: values, a plain MemoryValue list, and candidates, a
 * MemoryEntry list looked up by address. putCandidate adds or updates a candidate through
 * findCandidate's linear scan, so an address appears at most once when entries are added only that
 * way. clearAll empties only candidates. sort orders whichever list useValues picks by address.
 */
package cn.mc1.memsearch;

import cn.mc1.common.SystemUtils;

import java.util.Vector;

public final class MemoryResults {
	boolean dirty = false;
	public int count = 0;
	public boolean useValues = true;
	private boolean locked = false;

	public Vector<MemoryValue> values = new Vector<MemoryValue>(100, 10);
	Vector<MemoryEntry> candidates = new Vector<MemoryEntry>(30, 10);

	MemoryResults() {
	}

	// Empties the stored list
	public final void clearAll() {
		candidates.removeAllElements();
	}

	public final MemoryEntry findCandidate(int address) {
		// Linear scan that returns the first entry with a matching address, or null; putCandidate
		// calls it on every store.
		for (int i = 0; i < candidates.size(); i++) {
			MemoryEntry item = candidates.get(i);
			
			if (item.address == address) {
				return item;
			}
		}
		return null;
	}

	// Selection sort by address, on values or candidates depending on useValues
	public final void sort() {
		int iter;
		int count;
		int minPos;

		if (useValues) {
			if (values.size() == 0) return;
			count = values.size();
			if (count == 0) count = this.count;

			for (int i = 0; i < count - 1; i++) {
				MemoryValue min;
				MemoryValue item;

				if (i >= values.size()) {
					min = null;

				} else {
					min = values.get(i);
				}
				minPos = i;

				for (iter = i + 1; iter < count; iter++) {

					if (iter >= values.size()) {
						item = null;

					} else {
						item = values.get(iter);
					}

					// Ordering comes from SystemUtils.compareUnsigned; a positive result means the
					// current minimum lies after item, so item becomes the new minimum.
					if (SystemUtils.compareUnsigned(min.address, item.address) > 0) {
						minPos = iter;
						min = item;
					}
				}
				// Remove-and-insert shifts elements i..minPos-1 up by one, keeping their order.
				// Example: [30,10,20] becomes [10,30,20] at i=0, then [10,20,30] at i=1.
				if (minPos > i) {
					values.remove(minPos);
					values.insertElementAt(min, i);
				}
			}

		} else {
			count = candidates.size();

			for (int i = 0; i < count - 1; i++) {
				MemoryEntry min;
				MemoryEntry item;

				if (i >= candidates.size()) {
					min = null;

				} else {
					min = candidates.get(i);
				}
				minPos = i;

				for (iter = i + 1; iter < count; iter++) {
					if (iter >= candidates.size()) {
						item = null;

					} else {
						item = candidates.get(iter);
					}

					if (SystemUtils.compareUnsigned(min.address, item.address) > 0) {
						minPos = iter;
						min = item;
					}
				}
				if (minPos > i) {
					candidates.remove(minPos);
					candidates.insertElementAt(min, i);
				}
			}
		}
	}

	public final void putCandidate(int address, long value, int type, 
		boolean frozen, String desc, int size) {

		MemoryEntry entry = findCandidate(address);

		// A new address gets a fresh entry owned by this list, appended at the end. An existing
		// address is overwritten field by field and keeps its position and its selected flag.
		if (entry == null) {
			entry = new MemoryEntry(this);
			candidates.add(entry);
		}
		entry.address = address;
		entry.value = value;
		entry.type = type;
		entry.frozen = frozen;
		entry.description = desc;
		entry.size = size;
	}
}
