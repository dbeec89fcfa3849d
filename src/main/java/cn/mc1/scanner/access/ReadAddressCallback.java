package cn.mc1.scanner.access;

import cn.mc1.common.ChoiceCallback;

/**
 * Applies the picked type to the stored address.
 */
final class ReadAddressCallback implements ChoiceCallback {
   final int address;
   final ReadTypeCallback owner;

   ReadAddressCallback(ReadTypeCallback owner, int address) {
      this.owner = owner;
      this.address = address;
   }

   @Override
   public final void onChoicePicked(int which) {
      // autoType is 0, so choosing "auto" yields type 0.
      int type = MemoryAccessor.typeFromResource(which, 0);
      if(this.owner.owner.memory.getDataSource().useValues) {
         this.owner.owner.memory.addAddress(this.address, type);
         this.owner.owner.memory.refresh();
      } else {
         // Without values, the address is added as a candidate with value 0 and an empty name
         // before refreshStored.
         this.owner.owner.memory.getDataSource().putCandidate(this.address, 0L, type, false, "", 0);
         this.owner.owner.memory.refreshStored();
      }

   }
}
