/*
 * One row of the variable list, filled and displayed by VariableListAdapter.
 */
package cn.mc1.memsearch;

public final class VariableEntry {

	public int address;
	public int type;
	public int objectId;
	public String signature;
	public String name;
	public long value;
	public int parentAddress;
	public int index;
	public int length;
}
