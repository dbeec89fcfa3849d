/*
 * Declares one callback method, onDone, which takes no arguments and returns nothing.
 */
package cn.mc1.memsearch;

public interface Callback {
	void onDone();
}
