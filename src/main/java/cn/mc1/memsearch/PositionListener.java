package cn.mc1.memsearch;

/**
 * The data filter's three results: a value range, a type mask, or an address range.
 */
public interface PositionListener {
   void onValueRangeSelected(int low, int high);

   void onTypesSelected(int types);

   void onAddressRangeSelected(int low, int high);
}
