package cn.mc1.memsearch;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.scanner.access.ReadTypeCallback;

/**
 * Add menu of the result list: a hex address or a new search item.
 */
final class ItemMenuHandler implements ChoiceCallback {
	final GkMainView view;

	ItemMenuHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onChoicePicked(int which) {
		if (which == R.string.str_add_hex_address) {
			Dialogs.showHexInput(view.getContext(), view.getContext().getString(R.string.str_add_hex_address), new ReadTypeCallback(view.engine.getAccessor(), view.settings.enableFloat, view.getContext()));
		} else if (which == R.string.str_add_search_item) {
			GkMainView.addSearchItem(view);
		}
	}
}
