/*
 * Declares one callback, onConnected, which is handed the output stream of a connection.
 */
package cn.mc1.memsearch;

import java.io.OutputStream;

public interface OutputStreamCallback {
	void onConnected(OutputStream out);
}
