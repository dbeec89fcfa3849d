package cn.mc1.memsearch;

import android.os.Bundle;

public interface Lifecycle {

	/**
	 * attach receives the ViewHost; saveState and restoreState work with a Bundle, and detach runs
	 * before the view is removed.
	 */
	public void attach(ViewHost view);
	public void saveState(Bundle outState);
	public void detach();
	public void restoreState(Bundle savedInstanceState);
}
