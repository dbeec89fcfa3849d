/*
 * Feeds the choice dialog of MenuHandler a fixed two-row list, each row a label and an icon given
 * by resource ids, using the handler's context for inflating and for resource lookups.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

final class MenuItemAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private int[] labels = null;
	private int[] icons = null;
	private boolean loaded = false;

	MenuHandler owner;

	MenuItemAdapter(MenuHandler menuHandler) {

		this.owner = menuHandler;

		this.inflater =
				(LayoutInflater) this.owner.context.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public final int getCount() {

		// getView indexes both arrays, so it depends on getCount having run first, as a list does
		// before drawing rows.
		if (!loaded) {
			this.loaded = true;

			this.labels =
					new int[] { R.string.str_ascii_table, R.string.str_back };

			this.icons =
					new int[] { R.drawable.ic_menu_ascii_table,
							R.drawable.ic_menu_back };
		}

		return this.labels.length;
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

		// A new row is inflated on every call and convertView is not reused.
		TextView rowView = (TextView) inflater.inflate(R.layout.list_process, null);

		rowView.setText(this.owner.context.getString(this.labels[position]));

		// An icon id of 0 leaves the row without a drawable.
		if (this.icons[position] != 0) {

			Drawable icon = this.owner.context.getResources().getDrawable(this.icons[position]);
			icon.setBounds(0, 0, icon.getMinimumWidth(), icon.getMinimumHeight());
			rowView.setCompoundDrawables(icon, null, null, null);
		}

		return rowView;
	}
}
