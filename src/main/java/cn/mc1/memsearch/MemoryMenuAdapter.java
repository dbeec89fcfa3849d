/*
 * Supplies the memory editor's menu rows: four fixed entries, each a string title with an optional
 * icon, drawn as inflated list_process text views. Both tables are filled lazily on the first
 * getCount call, so getView relies on getCount having run first, as a list does before asking for
 * rows.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class MemoryMenuAdapter extends BaseAdapter {
	final MainMenuItemHandler owner;

    private int[] titles = null;
	private int[] icons = null;

	private LayoutInflater inflater;
	private boolean loaded = false;

	MemoryMenuAdapter(MainMenuItemHandler menuHandler) {
		owner = menuHandler;
		inflater = (LayoutInflater)owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		// Built once; later calls reuse the same two arrays, whose positions must stay paired.
		if (!loaded) {
			loaded = true;

			titles = new int[]{R.string.str_goto_address, R.string.str_ascii_table,
					R.string.str_memory_dump, R.string.str_back};

			// 0 means the entry has no icon
			icons = new int[]{R.drawable.ic_menu_goto, R.drawable.ic_menu_ascii_table,
					0, R.drawable.ic_menu_back};
		}
		return titles.length;
	}

	/**
	 * Rows carry no item object; callers work by position, and the id equals the position.
	 */
	public final Object getItem(int position) {
		return null;
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView item = (TextView)inflater.inflate(R.layout.list_process, null);
		item.setText(owner.context.getString(titles[position]));

		int res = icons[position];
		if (res != 0) {
			Drawable d = owner.context.getResources().getDrawable(res);
			// Bounds must be set before setCompoundDrawables, which uses the drawable's existing
			// bounds; here they are its minimum size.
			d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
			item.setCompoundDrawables(d, null, null, null);
		}
		return item;
	}
}
