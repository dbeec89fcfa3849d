/*
 * Handles the buttons of the region selection dialog. OK collects the items at the checked
 * positions, passes them with view.dumpLines to view.dumpRegions, then dismisses. Select All
 * toggles every row and keeps the dialog open. Any other button only dismisses.
 */
package cn.mc1.memsearch;

import android.app.AlertDialog;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ListView;

import java.util.LinkedList;

final class SelectionDialogListener implements View.OnClickListener {
	final GkMemoryView view;
	final ListView listView;
	final LinkedList items;
	final AlertDialog dialog;

	SelectionDialogListener(GkMemoryView view_, ListView listView_, LinkedList list_, AlertDialog dialog_) {
		view = view_;
		listView = listView_;
		items = list_;
		dialog = dialog_;
	}

	public final void onClick(View v) {
		int i;
		int id = v.getId();

        if (id == R.id.btnOk) {
			SparseBooleanArray selectedItems = listView.getCheckedItemPositions();
			// items.get(i) assumes row i of the adapter corresponds to element i of items, in the
			// same order and count.
			int count = listView.getAdapter().getCount();
			LinkedList newList = new LinkedList();

			for (i = 0; i < count; i++) {
				if (selectedItems.get(i)) {
					newList.add(items.get(i));
				}
			}
			view.dumpRegions(view.dumpLines, newList);

        } else if (id == R.id.btnSelectAll) {
			SparseBooleanArray selectedItems2 = listView.getCheckedItemPositions();
			int count2 = listView.getAdapter().getCount();
			// Example: 5 rows all checked gives newState false, clearing them; 3 of 5 checked
			// checks all five.
			int n = 0;

			for (i = 0; i < count2; i++) {
				if (selectedItems2.get(i)) {
					n++;
				}
			}
			// Toggle: clear all if everything is checked, otherwise check all
			boolean newState = (n != count2);

			for (i = 0; i < count2; i++) {
				listView.setItemChecked(i, newState);
			}
			// Returning here skips dismiss, so the dialog stays open after a toggle.
			return;
        }
		dialog.dismiss();
	}
}
