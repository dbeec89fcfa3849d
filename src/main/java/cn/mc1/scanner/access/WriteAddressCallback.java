package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.memsearch.Dialogs;
import cn.mc1.memsearch.EngineLauncher;

/**
 * Converts the chosen index to a code and hands it, with the stored type, to writeRaw.
 */
final class WriteAddressCallback implements ChoiceCallback {
   final MemoryAccessor owner;
   final Context context;
   final int type;

   WriteAddressCallback(MemoryAccessor owner, Context context, int type) {
      this.owner = owner;
      this.context = context;
      this.type = type;
   }

   @Override
   public final void onChoicePicked(int which) {
      Dialogs.showSearching(this.context);
      // The code, not the address, becomes writeRaw's first argument.
      int range = EngineLauncher.changeTypeToCode(which);
      this.owner.writeRaw(range, this.type);
   }
}
