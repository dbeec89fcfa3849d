package cn.mc1.memsearch;

import android.content.DialogInterface;

/**
 * Confirmed delete: the engine drops the results of the current item, or the stored list is
 * emptied.
 */
final class ClearDataDialogListener implements DialogInterface.OnClickListener {
	final GkMainView view;
	final boolean useValues;

	ClearDataDialogListener(GkMainView view, boolean useValues) {
		this.view = view;
		this.useValues = useValues;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (useValues) {
			view.engine.clearResults();
		} else {
			view.engine.getDataSource().clearAll();
			// No entry is locked any more
			view.engine.updateTimer();
			view.itemAdapter.notifyDataSetChanged();
		}
	}
}
