/*
 * Adapts a SpinnerAdapter into a plain BaseAdapter whose rows are the delegate's drop-down views,
 * so a list can show the same rows a spinner shows in its open menu.
 */
package cn.mc1.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;

final class DropDownAdapter extends BaseAdapter {

	private SpinnerAdapter	mDelegate;

	public DropDownAdapter(SpinnerAdapter delegate) {
		mDelegate = delegate;
	}

	@Override
	public final int getCount() {
		return mDelegate.getCount();
	}

	@Override
	public final Object getItem(int position) {
		return mDelegate.getItem(position);
	}

	@Override
	public final long getItemId(int position) {
		return mDelegate.getItemId(position);
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Count, items and ids come straight from the delegate; only the row view is swapped.
		return mDelegate.getDropDownView(position, convertView, parent);
	}
}
