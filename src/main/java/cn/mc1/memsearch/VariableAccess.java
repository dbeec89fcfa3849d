package cn.mc1.memsearch;

/**
 * The engine commands of a search: attach, exact, fuzzy and union searches, added addresses and
 * refreshes of the MemoryResults they fill.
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
