/*
 * Declares one callback, onPathSelected, which receives a path string.
 */
package cn.mc1.memsearch;

public interface PathCallback {
	void onPathSelected(String path);
}
