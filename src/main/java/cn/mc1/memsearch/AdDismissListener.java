/*
 * Cleans up after the ad dialog closes by any route: it drops the dialog from the shared
 * open-dialog list and stops the timer that unlocks its cancel button.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.Timer;

final class AdDismissListener implements DialogInterface.OnDismissListener {
	final AlertDialog dialog;
	final Timer timer;

	AdDismissListener(AlertDialog d, Timer t) {
		dialog = d;
		timer = t;
	}

	@Override
	public final void onDismiss(DialogInterface di) {
		Dialogs.openDialogs.remove(dialog);
		timer.cancel();
	}

}
