package cn.mc1.memsearch;

import android.content.DialogInterface;

/** Leaving the hex editor with unsaved changes: OK discards them and goes back. */
final class CloseDialogListener implements DialogInterface.OnClickListener {
	final GkHexFileView view;

	CloseDialogListener(GkHexFileView view) {
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.view.host.showMainScreen();
		}
	}
}
