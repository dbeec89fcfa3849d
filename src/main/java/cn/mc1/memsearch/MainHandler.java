package cn.mc1.memsearch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Hands the session's messages to the main view, held weakly so a queued message does not keep a
 * closed view alive.
 */
final class MainHandler extends Handler {
	private final WeakReference<GkMainView> view;

	MainHandler(GkMainView view) {
		this.view = new WeakReference<GkMainView>(view);
	}

	@Override
	public final void handleMessage(Message msg) {
		GkMainView v = this.view.get();
		if (v != null) {
			GkMainView.handleMessage(v, msg);
		}
	}
}
