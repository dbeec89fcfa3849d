package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;

/**
 * Resolves the picked type, then runs the change type step at once with choice 0 instead of
 * opening another dialog.
 */
final class AutoTypeCallback implements ChoiceCallback {
   final MemoryAccessor owner;
   final int flags;
   final Context context;

   AutoTypeCallback(MemoryAccessor owner, int flags, Context context) {
      this.owner = owner;
      this.flags = flags;
      this.context = context;
   }

   @Override
   public final void onChoicePicked(int which) {
      // The "auto" choice resolves to the flags given at construction.
      int type = MemoryAccessor.typeFromResource(which, this.flags);
      (new WriteAddressCallback(this.owner, this.context, type)).onChoicePicked(0);
   }
}
