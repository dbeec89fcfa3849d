/*
 * Routes menu choices to a MenuActionListener: clicks on menu items pass the item id, while picks
 * in the dialog built by showDialog pass the list position plus one.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.view.MenuItem;

import cn.mc1.common.ChoiceCallback;

public final class MenuHandler implements MenuItem.OnMenuItemClickListener, ChoiceCallback {

	Context context = null;
	private MenuActionListener callback;

	public MenuHandler(Context context, MenuActionListener callback) {

		this.context = context;
		this.callback = callback;
	}

	// Show dialog
	public final void showDialog() {

		MenuItemAdapter menuAdapter = new MenuItemAdapter(this);

		Dialogs.showChoiceDialog(this.context, menuAdapter, null, this);
	}

	// Selected menuItem
	@Override
	public final void onChoicePicked(int position) {

		// Positions start at zero, so the first dialog row arrives as action 1.
		callback.onAction(position + 1);
	}

	// Selected menuItem
	@Override
	public final boolean onMenuItemClick(MenuItem clicked) {

		callback.onAction(clicked.getItemId());

		return true;
	}
}
