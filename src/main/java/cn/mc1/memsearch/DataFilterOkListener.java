/*
 * Reads the data filter form when OK is pressed and reports one of three filters to a
 * PositionListener. The type spinner's position picks the filter: 0 for data types, 1 for a value
 * range, 2 for an address range. Type choices are sent as a bit set, and each range is sent lower
 * bound first.
 */
package cn.mc1.memsearch;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import cn.mc1.common.SystemUtils;

final class DataFilterOkListener implements DialogInterface.OnClickListener {
	final Spinner typeSpinner;
	final LinearLayout typeLayout;
	final PositionListener filterCallback;
	final LinearLayout valueLayout;
	final LinearLayout addressLayout;
	
	DataFilterOkListener(Spinner ts, LinearLayout tl, PositionListener fc, LinearLayout vl, LinearLayout al) {
		typeSpinner = ts;
		typeLayout = tl;
		filterCallback = fc;
		valueLayout = vl;
		addressLayout = al;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The positions match the panels that DataFilterTypeSelectListener shows, so only the
		// visible panel's inputs are read.
		int type = typeSpinner.getSelectedItemPosition();
		if (type == 0) {
			// The bits are BYTE 1, WORD 2, DWORD 4 and FLOAT 8, the same ones showDataTypeDialog
			// tests. For example, DWORD plus FLOAT gives 12.
			int filterType = 0;
			if (((CheckBox) typeLayout.findViewById(R.id.checkBoxDWORD)).isChecked()) {
				filterType |= 4;
			}
			if (((CheckBox) typeLayout.findViewById(R.id.checkBoxWORD)).isChecked()) {
				filterType |= 2;
			}
			if (((CheckBox) typeLayout.findViewById(R.id.checkBoxBYTE)).isChecked()) {
				filterType |= 1;
			}
			if (((CheckBox) typeLayout.findViewById(R.id.checkBoxFLOAT)).isChecked()) {
				filterType |= 8;
			}
			// If no box is ticked, the callback is not called at all.
			if (filterType != 0) {
				filterCallback.onTypesSelected(filterType);
			}
		} else if (type == 1) {
			EditText textStartValue = (EditText) valueLayout.findViewById(R.id.textStartValue);
			// An unparsable or empty start falls back to 0, and an empty end falls back to -1.
			long startValue = SystemUtils.parseLongOrDefault(textStartValue.getText().toString(), 0L) & ~0L;
			EditText textEndValue = (EditText) valueLayout.findViewById(R.id.textEndValue);
			long endValue = SystemUtils.parseLongOrDefault(textEndValue.getText().toString(), -1L) & ~0L;
			// The bounds are swapped if needed, so a start of 10 and an end of -5 reach the
			// callback as (-5, 10). Equal bounds pass through unchanged.
			if (startValue < endValue) {
				filterCallback.onValueRangeSelected((int) startValue, (int) endValue);
			} else {
				filterCallback.onValueRangeSelected((int) endValue, (int) startValue);
			}
		} else if (type == 2) {
			EditText textStartAddress = (EditText) addressLayout.findViewById(R.id.textStartAddress);
			// The addresses are parsed as hex into longs, so eight-digit values above 7FFFFFFF
			// compare as unsigned before the cast to int.
			long startAddr = SystemUtils.parseHexLongOrDefault(textStartAddress.getText().toString(), 0L) & ~0L;
			EditText textEndAddress = (EditText) addressLayout.findViewById(R.id.textEndAddress);
			long endAddr = SystemUtils.parseHexLongOrDefault(textEndAddress.getText().toString(), -1L) & ~0L;
			if (startAddr < endAddr) {
				filterCallback.onAddressRangeSelected((int) startAddr, (int) endAddr);
			} else {
				filterCallback.onAddressRangeSelected((int) endAddr, (int) startAddr);
			}
		}
	}

}
