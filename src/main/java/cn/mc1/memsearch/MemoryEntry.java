/*
 * MemoryValue kept as a candidate in MemoryResults, adding a description and frozen and selected
 * flags.
 */
package cn.mc1.memsearch;

public final class MemoryEntry extends MemoryValue {
	final MemoryResults owner;

	public MemoryEntry(MemoryResults owner_) {
		super();
		owner = owner_;
	}
	public String description;
	public boolean frozen;
	public boolean selected;
}
