package cn.mc1.memsearch;

/** Receives the action code of a picked menu entry. */
public interface MenuActionListener {
	void onAction(int action);
}
