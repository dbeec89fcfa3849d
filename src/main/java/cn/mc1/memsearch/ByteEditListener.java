package cn.mc1.memsearch;

import cn.mc1.common.IntCallback;

/** Writes the typed number as a byte at the offset picked when the field was clicked. */
final class ByteEditListener implements IntCallback {
	final GkHexFileView view;
	final long offset;

	ByteEditListener(GkHexFileView view, long offset) {
		this.view = view;
		this.offset = offset;
	}

	@Override
	public final void onIntEntered(int value) {
		this.view.writeValue(this.offset, value, 1);
	}
}
