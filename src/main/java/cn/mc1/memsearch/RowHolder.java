/*
 * Caches the four text views of a variable row for reuse.
 */
package cn.mc1.memsearch;

import android.widget.TextView;

final class RowHolder {

	public TextView numberView;
	public TextView addressView;
	public TextView typeView;
	public TextView valueView;
}
