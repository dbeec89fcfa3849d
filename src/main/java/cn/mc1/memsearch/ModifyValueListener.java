/*
 * Callbacks from ModifyValueDialog: an accepted edit, or a memory-edit request.
 */
package cn.mc1.memsearch;

public interface ModifyValueListener {
	void onValueApplied(MemoryValue value, String name, int oldOperation, int newOperation);

	void onEditMemoryRequested(int address);
}
