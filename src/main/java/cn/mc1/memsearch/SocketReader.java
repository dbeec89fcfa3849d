/*
 * Runs a background thread that opens a listening socket on a free loopback port, starts the
 * engine with that port number, and waits for it to connect back. connect must be called once to
 * set the listeners and start the thread. Once connected, the output stream goes to
 * streamCallback, and every incoming packet is posted through SocketHandler to dataListener. Any
 * exception on this thread, including no connection before the accept timeout, ends the whole
 * process.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import cn.mc1.common.SystemUtils;

public final class SocketReader extends Thread {
	private Context appContext;
	private Socket socket = null;
	private Handler handler;
	OutputStreamCallback streamCallback;
	SocketListener dataListener;

	public SocketReader() {
	}

	public final synchronized void connect(Context context,
			OutputStreamCallback callback, SocketListener socketListener) {
		// The handler binds to the calling thread's looper, so that thread must have one and
		// receives every message.
		handler = new SocketHandler(this);
		appContext = context;
		streamCallback = callback;
		dataListener = socketListener;
		setPriority(Thread.MIN_PRIORITY);
		// A thread can be started only once, so connect works once per SocketReader.
		super.start();
	}

	@Override
	public final void run() {
		try {
			ServerSocket sock = new ServerSocket(0, 50,
					InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
			
			if (!EngineLauncher.startEngine(appContext, Integer.toString(
					sock.getLocalPort()))) {
				// A reported failure does not stop the thread: it still waits in accept and exits
				// the process on timeout.
				dataListener.onConnectFailed();
			}
			appContext = null;

			try {
				sock.setSoTimeout(12000);
			} catch (Throwable e) {}

			// Only the first connection is used; the listening socket is closed right after
			// handing over the output stream.
			socket = sock.accept();
			socket.setKeepAlive(true);
			streamCallback.onConnected(socket.getOutputStream());
			streamCallback = null;
			sock.close();
			setPriority(Thread.MAX_PRIORITY);
			// When readLoop returns on end of stream, run simply ends without exiting the process.
			readLoop();

		} catch (Throwable e) {
			System.exit(0);
		}
	}

	private void readLoop() throws IOException {
		InputStream in = socket.getInputStream();
		byte[] header;
		int what;
		int size;
		byte[] data;
		Message msg;

		// Each packet: 2-byte message id, 2-byte payload length, then the payload
		for (;;) {
			header = new byte[4];
			int n = in.read(header, 0, 4);
			// The engine has closed the connection: nothing more will come.
			if (n < 0) return;
			if (n == 0) continue;
			// A header split over several reads is completed before it is used.
			while (n < 4) {
				int more = in.read(header, n, 4 - n);
				if (more < 0) return;
				n += more;
			}
			what = SystemUtils.readShortLE(header, 0);
			size = SystemUtils.readShortLE(header, 2);
			// A long payload may arrive in several reads.
			data = SystemUtils.readFully(in, size);
			// The Message carries this payload array to the handler's thread, so it must not be
			// reused for the next packet.
			msg = handler.obtainMessage(what, data);
			handler.sendMessage(msg);
		}
	}
}
