package cn.mc1.memsearch;

import android.content.DialogInterface;

/** Opening another file with unsaved changes: OK discards them and shows the file chooser. */
final class ExitDialogListener implements DialogInterface.OnClickListener {
	final GkHexFileView view;

	ExitDialogListener(GkHexFileView view) {
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			this.view.openFileDialog();
		}
	}
}
