/*
 * Screen switching, registration of a message handler, background color and access to settings,
 * offered to the views.
 */
package cn.mc1.memsearch;

import android.os.Handler;

public interface ViewHost {

	public void showMemoryEditor(int address);
	public void showVariableViewer();
	public void showHexEditor();
	public void showMainScreen();
	public SearchSession attachHandler(Handler theHandler);
	public void setBgColor(int newColor);
	public Settings getSettings();
}
