package cn.mc1.memsearch;

import cn.mc1.common.TextCallback;

/**
 * Adds a search item with the typed name and makes it the current one; index is its place in the
 * item list.
 */
final class SearchItemNameHandler implements TextCallback {
	final GkMainView view;
	final int index;

	SearchItemNameHandler(GkMainView view, int index) {
		this.view = view;
		this.index = index;
	}

	@Override
	public final void onTextEntered(String text) {
		SearchSession engine = this.view.engine;
		engine.addItem(text.trim());
		engine.switchItem(this.index);
		this.view.refreshItemList();
		// The new item has no results yet
		engine.requestMore();
	}
}
