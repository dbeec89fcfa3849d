package cn.mc1.memsearch;

import android.content.DialogInterface;

/**
 * Confirmed removal of the current search item; the engine answers with the items left (54).
 */
final class ResetDialogListener implements DialogInterface.OnClickListener {
	final GkMainView view;

	ResetDialogListener(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		view.engine.removeItem(view.engine.getPosition());
		view.refreshItemList();
	}
}
