/*
 * Passes each message's what and byte[] payload to the SocketReader's dataListener; the reader is
 * held weakly, so messages are dropped once it is gone.
 */
package cn.mc1.memsearch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class SocketHandler extends Handler {
	private WeakReference reader;

	public SocketHandler(SocketReader reader_) {
		reader = new WeakReference(reader_);
	}

	public final void handleMessage(Message msg) {
		SocketReader sock = (SocketReader)reader.get();

		if (sock != null) {
			sock.dataListener.onMessage(msg.what, (byte[])msg.obj);
		}
	}
}
