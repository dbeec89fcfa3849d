package cn.mc1.memsearch;

import cn.mc1.common.Dialogs;
import cn.mc1.common.TextCallback;

/** Writes the typed float as its 4 IEEE bytes at the offset picked when the field was clicked. */
final class FloatInputListener implements TextCallback {
	final GkHexFileView view;
	final long offset;

	FloatInputListener(GkHexFileView view, long offset) {
		this.view = view;
		this.offset = offset;
	}

	@Override
	public final void onTextEntered(String text) {
		float f;
		try {
			f = Float.parseFloat(text.trim());
		} catch (NumberFormatException e) {
			Dialogs.showException(this.view.getContext(), e);
			return;
		}
		this.view.writeValue(this.offset, Float.floatToIntBits(f), 4);
	}
}
