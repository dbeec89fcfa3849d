package cn.mc1.memsearch;

import cn.mc1.common.StringCallback;

/**
 * Loads a saved list into the results or the stored list, and remembers where it came from.
 */
final class ListLoadHandler implements StringCallback {
	final GkMainView view;

	ListLoadHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onResult(String path) {
		GkMainView.listPath = path;
		try {
			view.engine.importFile(view.getContext(), path);
		} catch (Throwable t) {
			Dialogs.showException(view.getContext(), t);
			return;
		}
		// Stored entries get their current values from the engine (50); loaded results come with
		// the engine's answers (43).
		view.engine.requestMore();
		view.itemAdapter.notifyDataSetChanged();
	}
}
