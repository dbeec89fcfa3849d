package cn.mc1.memsearch;

import cn.mc1.common.HexSearchCallback;
import cn.mc1.common.SystemUtils;

/** Go to of the hex editor: a hex offset, or a decimal one when the box is checked. */
final class HexTextAltListener implements HexSearchCallback {
	final GkHexFileView view;

	HexTextAltListener(GkHexFileView view) {
		this.view = view;
	}

	@Override
	public final void onHexSearch(String text, boolean decimal) {
		text = text.trim();
		long offset = decimal ? SystemUtils.parseLong(text) : SystemUtils.parseHexLong(text);
		// The hex control keeps the cursor inside the file.
		this.view.hexControl.seekTo(offset);
	}
}
