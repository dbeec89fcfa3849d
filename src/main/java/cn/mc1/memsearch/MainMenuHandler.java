package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;

/**
 * Main menu state. hasData and hasResults are set before each showing; a picked row is turned into
 * its action code, and the tools and help rows open their sub-lists instead.
 */
final class MainMenuHandler implements ChoiceCallback {
	Context context = null;
	boolean hasData = false;
	boolean hasResults = false;
	/** Action codes of the rows last shown, set by MainMenuAdapter. */
	int[] actions = null;
	private MenuActionListener listener;

	MainMenuHandler(Context context, MenuActionListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public final void onChoicePicked(int position) {
		if (actions == null || position < 0 || position >= actions.length) {
			return;
		}
		int action = actions[position];
		if (action == 3 || action == 5) {
			// Tools and help are groups: show their entries
			Dialogs.showChoiceDialog(context, new MainMenuAdapter(this, action), null, this);
		} else {
			listener.onAction(action);
		}
	}
}
