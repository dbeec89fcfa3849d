/*
 * Closes the process picker and reports the ProcessInfo at the clicked position to the result
 * listener.
 */
package cn.mc1.memsearch;

import android.content.DialogInterface;

final class ProcessPickClickListener implements DialogInterface.OnClickListener {
	final ProcessListAdapter adapter;
	final ResultListener callback;
	ProcessPickClickListener(ProcessListAdapter a, ResultListener cb) {
		adapter = a;
		callback = cb;
	}
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Only list rows reach this listener, because the picker's cancel button has its own null
		// listener, so which is a row position here.
		ProcessInfo pkgInfo = (ProcessInfo) adapter.getItem(which);
		callback.onResult(pkgInfo);
	}
}
