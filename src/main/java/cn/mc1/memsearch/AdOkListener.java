/*
 * Handles clicks on both ad dialog buttons: every click closes the dialog, but only the OK
 * button's click is forwarded to the wrapped listener.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.view.View;

final class AdOkListener implements View.OnClickListener {
	final AlertDialog dialog;
	final View.OnClickListener listener;
	
	AdOkListener(AlertDialog d, View.OnClickListener l) {
		dialog = d;
		listener = l;
	}
	
	@Override
	public final void onClick(View v) {
		dialog.dismiss();
		if (v.getId() == R.id.btnAdOK) {
			listener.onClick(v);
		}
	}
	
}
