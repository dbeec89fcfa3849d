package cn.mc1.memsearch;

/** Told when the delete control of a result row is pressed. */
public interface ItemDeleteListener {
	void onDelete(int index);
}
