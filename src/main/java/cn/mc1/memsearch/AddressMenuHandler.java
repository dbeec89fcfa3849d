package cn.mc1.memsearch;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.common.ClipboardUtil;

/**
 * Long-press menu of a row: copy its address, or open the memory editor there.
 */
final class AddressMenuHandler implements ChoiceCallback {
	final GkMainView view;
	final int address;

	AddressMenuHandler(GkMainView view, int address) {
		this.view = view;
		this.address = address;
	}

	@Override
	public final void onChoicePicked(int which) {
		if (which == R.string.str_copy_address) {
			ClipboardUtil.copyText(view.getContext(), String.format("%08X", Integer.valueOf(address)));
		} else if (which == R.string.str_edit_memory) {
			GkMainView.editMemory(view, address);
		}
	}
}
