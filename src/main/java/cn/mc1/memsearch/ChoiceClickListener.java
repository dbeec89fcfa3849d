/*
 * Relays a single-choice list click to a ChoiceCallback after closing the dialog.
 */
package cn.mc1.memsearch;

import android.content.DialogInterface;

import cn.mc1.common.ChoiceCallback;

final class ChoiceClickListener implements DialogInterface.OnClickListener {
	final ChoiceCallback callback;
	
	ChoiceClickListener(ChoiceCallback cb) {
		callback = cb;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// Negative values are the dialog's button codes rather than list positions, so they are
		// not passed on.
		if (which >= 0) {
			callback.onChoicePicked(which);
		}
	}
	
}
