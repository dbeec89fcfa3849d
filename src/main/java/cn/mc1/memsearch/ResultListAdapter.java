package cn.mc1.memsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mc1.scanner.access.MemoryAccessor;

/**
 * Rows of the main list. With useValues it shows the search results (or one row with their count
 * when only the count is known), else the stored list. An empty list still has one "no data" row,
 * which GkMainView uses to open the process picker.
 */
final class ResultListAdapter extends BaseAdapter implements View.OnClickListener {
	private final Context context;
	private final MemoryResults results;
	private final ItemDeleteListener listener;
	private final LayoutInflater inflater;

	ResultListAdapter(Context context, MemoryResults results, ItemDeleteListener listener) {
		this.context = context;
		this.results = results;
		this.listener = listener;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Number of entries shown from the list in use
	private int entries() {
		return results.useValues ? results.values.size() : results.candidates.size();
	}

	@Override
	public final int getCount() {
		int n = entries();
		return n > 0 ? n : 1;
	}

	@Override
	public final Object getItem(int position) {
		if (position >= entries()) {
			return null;
		}
		return results.useValues ? results.values.get(position) : results.candidates.get(position);
	}

	@Override
	public final long getItemId(int position) {
		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView != null ? convertView : inflater.inflate(R.layout.list_result, null);
		TextView no = (TextView) row.findViewById(R.id.textViewNo);
		TextView address = (TextView) row.findViewById(R.id.textViewAddress);
		TextView value = (TextView) row.findViewById(R.id.textViewValue);
		TextView type = (TextView) row.findViewById(R.id.textViewType);
		View delete = row.findViewById(R.id.btnDelete);
		delete.setOnClickListener(this);
		delete.setTag(Integer.valueOf(position));
		MemoryValue item = (MemoryValue) getItem(position);
		if (item == null) {
			// No entry: the count of results the engine kept, or no data at all
			no.setText("");
			address.setText("");
			type.setText("");
			delete.setVisibility(View.GONE);
			if (results.useValues && results.count > 0) {
				value.setText(context.getString(R.string.str_result_count, Integer.valueOf(results.count)));
			} else {
				value.setText(context.getString(R.string.str_no_data));
			}
			return row;
		}
		address.setText(String.format("%08X", Integer.valueOf(item.address)));
		value.setText(MemoryAccessor.formatWithFloat((int) item.value, item.type));
		if (results.useValues) {
			no.setText(Integer.toString(position + 1));
			type.setText(MemoryAccessor.describeType(item.type));
			delete.setVisibility(View.VISIBLE);
		} else {
			// Stored entries: description and a lock mark; they are removed with the delete button
			// of the screen, not one by one.
			MemoryEntry entry = (MemoryEntry) item;
			no.setText(entry.description);
			type.setText(MemoryAccessor.describeType(item.type) + (entry.frozen ? " \uD83D\uDD12" : ""));
			delete.setVisibility(View.GONE);
		}
		return row;
	}

	// Delete control of a result row
	@Override
	public final void onClick(View v) {
		this.listener.onDelete(((Integer) v.getTag()).intValue());
	}
}
