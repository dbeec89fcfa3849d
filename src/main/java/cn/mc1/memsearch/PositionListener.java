package cn.mc1.memsearch;

/**
 * Three selection callbacks: a start/end range, a single index, or a changed pair.
 */
public interface PositionListener {
   void onRangeSelected(int start, int end);

   void onIndexSelected(int index);

   void onPairChanged(int first, int second);
}
