package cn.mc1.memsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Rows of the main menu: the top level (1 select process, 2 settings, 3 tools, 4 home page, 5
 * help, 6 exit, 7 hide) or one group, tools (301-309) or help (501-504). Tools that need a target
 * show only with hasData, those that need results only with hasResults. The owner gets the action
 * codes of the rows built.
 */
final class MainMenuAdapter extends BaseAdapter {
	private final MainMenuHandler owner;
	private final int[] actions;
	private final int[] titles;
	private final LayoutInflater inflater;

	MainMenuAdapter(MainMenuHandler owner) {
		this(owner, 0);
	}

	MainMenuAdapter(MainMenuHandler owner, int group) {
		this.owner = owner;
		this.inflater = (LayoutInflater) owner.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int[] a;
		int[] t;
		if (group == 3) {
			a = new int[] { 301, 302, 303, 304, 305, 306, 307, 308, 309 };
			t = new int[] { R.string.str_menu_hex_editor, R.string.str_menu_memory_editor,
					R.string.str_menu_refresh, R.string.str_menu_variables, R.string.str_menu_load_list,
					R.string.str_menu_save_list, R.string.str_menu_modify_all,
					R.string.str_menu_data_filter, R.string.str_menu_clear_list };
		} else if (group == 5) {
			a = new int[] { 501, 502, 503, 504 };
			t = new int[] { R.string.str_menu_help_topics, R.string.str_menu_about,
					R.string.str_menu_register, R.string.str_menu_import_license };
		} else {
			a = new int[] { 1, 2, 3, 4, 5, 6, 7 };
			t = new int[] { R.string.str_menu_select_process, R.string.str_menu_settings,
					R.string.str_menu_tools, R.string.str_menu_home_page, R.string.str_menu_help,
					R.string.str_menu_exit, R.string.str_menu_hide };
		}
		// Keep only the rows that can act now
		int n = 0;
		for (int i = 0; i < a.length; i++) {
			if (isShown(a[i])) {
				a[n] = a[i];
				t[n] = t[i];
				n++;
			}
		}
		this.actions = new int[n];
		this.titles = new int[n];
		System.arraycopy(a, 0, this.actions, 0, n);
		System.arraycopy(t, 0, this.titles, 0, n);
		owner.actions = this.actions;
	}

	private boolean isShown(int action) {
		switch (action) {
			case 302: // memory editor, refresh, variables, load list and clear stored list need a target
			case 303:
			case 304:
			case 305:
			case 309:
				return owner.hasData;
			case 306: // save list, modify all and data filter need results
			case 307:
			case 308:
				return owner.hasResults;
			default:
				return true;
		}
	}

	@Override
	public final int getCount() {
		return titles.length;
	}

	@Override
	public final Object getItem(int position) {
		return null;
	}

	@Override
	public final long getItemId(int position) {
		return actions[position];
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView item = (TextView) inflater.inflate(R.layout.list_process, null);
		String title = owner.context.getString(titles[position]);
		// Groups open a sub-list
		if (actions[position] == 3 || actions[position] == 5) {
			title += " \u25B8";
		}
		item.setText(title);
		return item;
	}
}
