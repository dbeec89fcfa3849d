/*
 * Forwards messages to a GkVariableView held only weakly, so queued messages do not keep the view
 * alive; once the view is collected, its messages are dropped.
 */
package cn.mc1.memsearch;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

final class VariableViewHandler extends Handler {

	private WeakReference viewRef;

	public VariableViewHandler(GkVariableView view) {

		this.viewRef = new WeakReference(view);
	}

	// Handle message
	@Override
	public final void handleMessage(Message msg) {

		GkVariableView varView = (GkVariableView) this.viewRef.get();

		if (varView != null) {

			varView.handleMessage(msg);
		}
	}
}
