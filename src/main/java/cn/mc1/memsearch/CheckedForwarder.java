package cn.mc1.memsearch;

import cn.mc1.common.HexSearchCallback;

/**
 * Passes each hex search straight to the view's hex panel, along with the checked flag.
 */
final class CheckedForwarder implements HexSearchCallback {
	final GkMemoryView view;

	CheckedForwarder(GkMemoryView memoryView) {
		view = memoryView;
	}

	public final void onHexSearch(String pattern, boolean checked) {
		view.hexView.searchHex(pattern, checked);
	}
}
