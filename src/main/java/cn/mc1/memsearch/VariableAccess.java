package cn.mc1.memsearch;

/**
 * Operations on a result list whose data comes from a MemoryResults.
 */
public interface VariableAccess {

	public void refresh();

	public void notifyItemUpdated(int start, int count);

	public void setChecked(int position, boolean checked);

	public MemoryResults getDataSource();

	public void clearAll();

	public void setSelection(int[] positions);

	public void updateRange(int start, int end);

	public void updateAddress(int position, int value);
}
