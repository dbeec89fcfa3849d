package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.IntCallback;
import cn.mc1.memsearch.Dialogs;

/**
 * Narrows the offered data types by how the entered address is aligned, then asks for the type.
 */
public final class ReadTypeCallback implements IntCallback {
   final MemoryAccessor owner;
   final boolean enableFloat;
   final Context context;

   public ReadTypeCallback(MemoryAccessor owner, boolean enableFloat, Context context) {
      this.owner = owner;
      this.enableFloat = enableFloat;
      this.context = context;
   }

   @Override
   public final void onIntEntered(int address) {
      int flags = this.enableFloat ? 15 : 7;
      // Narrowing applies only to accessors that can write directly. EmulatorAccessor always keeps
      // the full set.
      if(this.owner.canWriteDirect()) {
         // Odd addresses allow byte only (1). Addresses where address % 4 == 2, e.g. 6, allow byte
         // or word (3). Multiples of 4 keep every type.
         if((address & 1) != 0) {
            flags = 1;
         } else if((address & 3) != 0) {
            flags = 3;
         }
      }

      ReadAddressCallback cb = new ReadAddressCallback(this, address);
      Dialogs.showDataTypeDialog(this.context, cb, flags, false);
   }
}
