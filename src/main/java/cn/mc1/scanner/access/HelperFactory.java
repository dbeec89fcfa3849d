/*
 * Chooses EmulatorAccessor for names ending in ":emulator", and otherwise a plain MemoryAccessor,
 * which also covers a null name.
 */
package cn.mc1.scanner.access;

import cn.mc1.memsearch.VariableAccess;

public final class HelperFactory {

	public static MemoryAccessor create(VariableAccess memory, String processName) {
		MemoryAccessor accessor;
		if(processName == null) {
			accessor = new MemoryAccessor(memory);
		} else if(processName.endsWith(":emulator")) {
			accessor = new EmulatorAccessor(memory);
		} else {
			accessor = new MemoryAccessor(memory);
		}
		return accessor;
	}
}
