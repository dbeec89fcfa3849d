/*
 * Handles the choice dialog for one address: once the view's license check passes, it either
 * copies the address as eight hex digits or opens the memory editor at it.
 */
package cn.mc1.memsearch;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.common.ClipboardUtil;

final class ViewerClickListener implements ChoiceCallback {

	final GkVariableView view;
	final int address;

	ViewerClickListener(GkVariableView view, int address) {

		super();
		this.view = view;
		this.address = address;
	}

	// Copy address or edit memory at it
	@Override
	public final void onChoicePicked(int selected) {

		if (this.view.checkLicense()) {

			// Choices arrive as string resource ids.
			if (selected == R.string.str_copy_address) {

				ClipboardUtil.copyText(this.view.getContext(),
						String.format("%08X", this.address));

			} else if (selected == R.string.str_edit_memory) {

				this.view.host.showMemoryEditor(this.address);
			}
		}
	}
}
