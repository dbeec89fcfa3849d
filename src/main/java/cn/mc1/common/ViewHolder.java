package cn.mc1.common;

import android.widget.ImageView;
import android.widget.TextView;

/** The four views of a file row, kept in the row's tag. */
final class ViewHolder {
	ImageView icon;
	TextView name;
	TextView size;
	TextView date;
}
