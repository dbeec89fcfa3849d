package cn.mc1.memsearch;

/**
 * Receives numbered byte payloads from a SocketReader, or notice that the engine could not be
 * started.
 */
public interface SocketListener {
	void onMessage(int what, byte[] data);
	void onConnectFailed();
}
