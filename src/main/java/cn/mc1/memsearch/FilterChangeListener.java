/*
 * Rebuilds the region list each time either filter checkbox changes. It reads the current state of
 * both boxes, not only the one that fired, and asks the view's filterDump for the matching region
 * strings. The list view then gets a new multiple-choice adapter over that array in place of the
 * old one.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.LinkedList;

final class FilterChangeListener implements CompoundButton.OnCheckedChangeListener {
	final GkMemoryView memoryView;
	final CheckBox writableBox;
	final CheckBox systemBox;
	final LinkedList regions;
	final Context context;
	final ListView listView;

	FilterChangeListener(GkMemoryView memoryView_, CheckBox writableBox_, CheckBox systemBox_, LinkedList regions_, Context context_, ListView listView_) {
		memoryView = memoryView_;
		writableBox = writableBox_;
		systemBox = systemBox_;
		regions = regions_;
		context = context_;
		listView = listView_;
	}

	public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		String[] array = memoryView.filterDump(writableBox.isChecked(), systemBox.isChecked(), regions);
		ArrayAdapter adapter = new ArrayAdapter(context, R.layout.simple_list_item_multiple_choice, array);
		listView.setAdapter(adapter);
	}
}
