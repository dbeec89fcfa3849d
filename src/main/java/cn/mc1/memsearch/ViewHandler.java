/*
 * Forwards every message to GkMemoryView.handleMessage on the handler's thread, holding the view
 * weakly so messages are dropped once it is collected.
 */
package cn.mc1.memsearch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class ViewHandler extends Handler {
	private WeakReference viewRef;

	public ViewHandler(GkMemoryView ref) {
		viewRef = new WeakReference(ref);
	}

	public final void handleMessage(Message msg) {
		GkMemoryView view = (GkMemoryView)viewRef.get();

		if (view != null) {
			view.handleMessage(msg);
		}
	}
}
