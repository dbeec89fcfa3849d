package cn.mc1.memsearch;

import cn.mc1.common.HexSearchCallback;
import cn.mc1.common.SystemUtils;

/**
 * Go to of the memory editor: a hex address, or a decimal one when the box is checked.
 */
final class CheckedForwarder implements HexSearchCallback {
	final GkMemoryView view;

	CheckedForwarder(GkMemoryView memoryView) {
		view = memoryView;
	}

	public final void onHexSearch(String pattern, boolean checked) {
		pattern = pattern.trim();
		view.gotoAddress((int) (checked ? SystemUtils.parseLong(pattern) : SystemUtils.parseHexLong(pattern)));
	}
}
