package cn.mc1.memsearch;

import cn.mc1.common.Dialogs;
import cn.mc1.common.HexSearchCallback;
import cn.mc1.common.SystemUtils;

/** Search of the hex editor: hex bytes, or a number when the box is checked. */
final class HexTextListener implements HexSearchCallback {
	final GkHexFileView view;

	HexTextListener(GkHexFileView view) {
		this.view = view;
	}

	@Override
	public final void onHexSearch(String text, boolean asNumber) {
		byte[] pattern = SystemUtils.parseBytes(text, asNumber);
		if (pattern == null) {
			Dialogs.showToast(this.view.getContext(), R.string.str_search_format_error);
			return;
		}
		this.view.hexControl.searchHex(text, asNumber);
		// The search starts at the cursor and leaves it on a match, so the bytes there tell.
		long at = this.view.hexControl.getCursorOffset();
		for (int i = 0; i < pattern.length; i++) {
			Integer b = this.view.model.getUnsignedByte(at + i);
			if (b == null || b.intValue() != (pattern[i] & 0xff)) {
				Dialogs.showToast(this.view.getContext(), R.string.str_not_found);
				return;
			}
		}
	}
}
