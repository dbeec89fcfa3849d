/*
 * Picks one of three title lists from the owner's fileOpen and modified flags, which are read only
 * in the constructor, so the rows stay as built until a new adapter is made. Icons are kept in a
 * parallel array of the same length, and getItemId returns the bare position.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the hex file menu, in the order FormatMenuListener turns positions into actions: with
 * no file open, open, ASCII table, close; with a file, open, (save when modified,) save as, go to,
 * ASCII table, close.
 */
final class MenuAdapter extends BaseAdapter {
	final FormatMenuListener owner;
	private int[] titles;
	private int[] icons;
	private LayoutInflater inflater;

	MenuAdapter(FormatMenuListener owner) {
		this.owner = owner;
		this.inflater = (LayoutInflater) owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With no file open the list has three rows; save as and go to appear only once a file is
		// open.
		if (!owner.fileOpen) {
			this.titles = new int[] { R.string.str_menu_open, R.string.str_menu_ascii_table,
					R.string.str_menu_close };
			this.icons = new int[] { R.drawable.ic_folder, R.drawable.ic_menu_ascii_table,
					R.drawable.ic_menu_back };
		} else if (owner.modified) {
			this.titles = new int[] { R.string.str_menu_open, R.string.str_menu_save,
					R.string.str_menu_save_as, R.string.str_menu_goto, R.string.str_menu_ascii_table,
					R.string.str_menu_close };
			this.icons = new int[] { R.drawable.ic_folder, R.drawable.ic_store, R.drawable.ic_store,
					R.drawable.ic_menu_goto, R.drawable.ic_menu_ascii_table, R.drawable.ic_menu_back };
		} else {
			this.titles = new int[] { R.string.str_menu_open, R.string.str_menu_save_as,
					R.string.str_menu_goto, R.string.str_menu_ascii_table, R.string.str_menu_close };
			this.icons = new int[] { R.drawable.ic_folder, R.drawable.ic_store,
					R.drawable.ic_menu_goto, R.drawable.ic_menu_ascii_table, R.drawable.ic_menu_back };
		}
	}

	@Override
	public final int getCount() {
		return this.titles.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView item = (TextView) this.inflater.inflate(R.layout.list_process, null);
		item.setText(this.owner.context.getString(this.titles[position]));
		// Every row here has a real icon, so no zero check is made; bounds are set first so
		// setCompoundDrawables draws it.
		Drawable d = this.owner.context.getResources().getDrawable(this.icons[position]);
		d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight());
		item.setCompoundDrawables(d, null, null, null);
		return item;
	}
}
