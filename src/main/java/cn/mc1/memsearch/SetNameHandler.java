/*
 * Passes the picked path to the engine's export, then confirms with a done toast; any Throwable
 * from the export goes to Dialogs.showException instead.
 */
package cn.mc1.memsearch;

import cn.mc1.common.StringCallback;

/**
 * Saves the shown list to the chosen file.
 */
final class SetNameHandler implements StringCallback {
	final GkMainView view;

	SetNameHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onResult(String path) {
		try {
			view.engine.exportFile(path);
			Dialogs.showToast(view.getContext(), R.string.str_done);
		} catch (Throwable t) {
			Dialogs.showException(view.getContext(), t);
		}
	}
}
