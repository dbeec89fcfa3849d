package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;

/**
 * Menu of the memory editor. A picked row at position p becomes action p + 1.
 */
final class MainMenuItemHandler implements ChoiceCallback {
	Context context = null;
	private MenuActionListener listener;

	MainMenuItemHandler(Context context, MenuActionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	final void showMenu() {
		Dialogs.showChoiceDialog(this.context, new MemoryMenuAdapter(this), null, this);
	}

	@Override
	public final void onChoicePicked(int position) {
		this.listener.onAction(position + 1);
	}
}
