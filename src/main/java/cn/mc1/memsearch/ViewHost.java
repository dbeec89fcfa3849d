package cn.mc1.memsearch;

import android.os.Handler;

public interface ViewHost {

	public void onSelect(int value);
	public void release();
	public void show();
	public void hide();
	/**
	 * Hands a Handler to the host and returns a SearchSession.
	 */
	public SearchSession attachHandler(Handler theHandler);
	public void setBgColor(int newColor);
	public Settings getToolbar();
}
