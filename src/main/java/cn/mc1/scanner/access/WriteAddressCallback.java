package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.memsearch.Dialogs;
import cn.mc1.memsearch.EngineLauncher;

/**
 * Converts the chosen change type to a code and hands it, with the stored type, to searchFuzzy.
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
      int code = EngineLauncher.changeTypeToCode(which);
      this.owner.searchFuzzy(code, this.type);
   }
}
