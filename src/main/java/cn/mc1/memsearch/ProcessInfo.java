/*
 * Plain holder for a process's pid, display label, process name and optional icon.
 */
package cn.mc1.memsearch;

import android.graphics.drawable.Drawable;

public final class ProcessInfo {
	public int pid;
	public String label;
	public String processName;
	public Drawable icon = null;
}
