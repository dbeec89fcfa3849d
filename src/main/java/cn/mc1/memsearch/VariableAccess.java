package cn.mc1.memsearch;

/**
 * Operations on a result list whose data comes from a MemoryResults.
 */
public interface VariableAccess {

	public void refresh();

	public void exactSearch(int value, int types);

	public void attachProcess(int pid, boolean direct);

	public MemoryResults getDataSource();

	public void refreshStored();

	public void unionSearch(int[] values);

	public void addAddress(int address, int type);

	public void fuzzySearch(int code, int types);
}
