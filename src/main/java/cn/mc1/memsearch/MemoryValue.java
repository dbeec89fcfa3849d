package cn.mc1.memsearch;

/**
 * Plain data holder for an address, a value, a type and a size.
 */
public class MemoryValue {
	public int address;
	public long value;
	public int type;
	public int size;
}
