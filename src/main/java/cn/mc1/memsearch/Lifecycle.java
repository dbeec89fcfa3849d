package cn.mc1.memsearch;

import android.os.Bundle;

public interface Lifecycle {

	/**
	 * attach receives the ViewHost; saveState and restoreState work with a Bundle.
	 */
	public void attach(ViewHost view);
	public void restoreState(Bundle savedInstanceState);
	public void start();
	public void saveState(Bundle outState);
}
