/*
 * Callback that receives one ProcessInfo through onResult.
 */
package cn.mc1.memsearch;

public interface ResultListener {
	void onResult(ProcessInfo processInfo);
}
