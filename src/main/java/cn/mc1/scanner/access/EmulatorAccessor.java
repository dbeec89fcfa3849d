/*
 * Accessor for processes named with ":emulator": attaches with false and reports no direct writes,
 * so the address type dialog is not narrowed by alignment.
 */
package cn.mc1.scanner.access;

import cn.mc1.memsearch.VariableAccess;

public final class EmulatorAccessor extends MemoryAccessor {
   public EmulatorAccessor(VariableAccess memory) {
      super(memory);
   }

   @Override
   public final void attach(int pid) {
      memory.attachProcess(pid, false);
   }

   @Override
   public final boolean canWriteDirect() {
      return false;
   }
}
