/*
 * Runs once, after the ad dialog's delay, to give the cancel button the shared ad click listener
 * and to let the back key cancel the dialog.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.TimerTask;

final class AdTimerTask extends TimerTask {
	final Button button;
	final View.OnClickListener listener;
	final AlertDialog dialog;

	AdTimerTask(Button b, View.OnClickListener l, AlertDialog d) {
		button = b;
		listener = l;
		dialog = d;
	}

	@Override
	public final void run() {
		button.setOnClickListener(listener);
		dialog.setCancelable(true);
	}

}
