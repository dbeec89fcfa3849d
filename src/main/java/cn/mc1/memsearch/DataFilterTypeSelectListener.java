/*
 * Keeps exactly one of the three filter panels visible, matching the spinner position: 0 shows the
 * type checkboxes, 1 the value range and 2 the address range.
 */
package cn.mc1.memsearch;

import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

final class DataFilterTypeSelectListener implements AdapterView.OnItemSelectedListener {
	final LinearLayout typeLayout;
	final LinearLayout valueLayout;
	final LinearLayout addressLayout;
	
	DataFilterTypeSelectListener(LinearLayout t, LinearLayout v, LinearLayout a) {
		typeLayout = t;
		valueLayout = v;
		addressLayout = a;
	}

	@Override
	public final void onItemSelected(AdapterView v, View sv, int position, long id) {
		typeLayout.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
		valueLayout.setVisibility(position == 1 ? View.VISIBLE : View.GONE);
		addressLayout.setVisibility(position == 2 ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public final void onNothingSelected(AdapterView v) {
	}
	
}
