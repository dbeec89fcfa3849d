/*
 * Feeds the chooser's ListView straight from its owner's current listing, so replacing the listing
 * and calling notifyDataSetChanged is enough to redraw it. Each row shows an icon, name, size and
 * date, and row views are reused through a holder kept in the view tag.
 */
package cn.mc1.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.mc1.memsearch.R;

final class FileListAdapter extends BaseAdapter {
	final FileChooser owner;
	
	FileListAdapter(FileChooser owner) {
		this.owner = owner;
	}

	@Override
	public final int getCount() {
		// An owner with no listing yet shows an empty list.
		return this.owner.listing == null ? 0 : this.owner.listing.entries.size();
	}

	@Override
	public final Object getItem(int position) {
		// Callers look rows up by position in owner.listing instead, as FileChooser.onItemClick
		// does.
		return null;
	}
	
	@Override
	public final long getItemId(int position) {
		return position;
	}
	
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder h;
		// A recycled row is reused only when it carries a holder; otherwise a new row is inflated
		// and its child views are cached.
		if (convertView != null && (convertView.getTag() instanceof ViewHolder)) {
			h = (ViewHolder)convertView.getTag();
		} else {
			LayoutInflater factory = this.owner.inflater;
			//获取列表项的布局文件
			convertView = factory.inflate(R.layout.sys_file_item, null);
			h = new ViewHolder();
			
			h.icon = (ImageView)convertView.findViewById(R.id.imgFileIcon);
			h.name = (TextView)convertView.findViewById(R.id.txtFileName);
			h.size = (TextView)convertView.findViewById(R.id.txtFileAttribute);
			h.date = (TextView)convertView.findViewById(R.id.txtTime);
			convertView.setTag(h);
		}
		//显示到界面的FileEntry
		FileEntry e = this.owner.listing.entries.elementAt(position);
		if (e.directory) {
			//文件夹
			h.icon.setImageResource(R.drawable.ic_folder);
			h.size.setText("");
			// Directories show no size, and the parent entry shows no date either.
			if (e.name.equals("..")) {
				h.date.setText("");
			} else {
				h.date.setText(e.date);
			}
		} else {
			//文件
			h.icon.setImageResource(R.drawable.ic_file);
			h.size.setText(SystemUtils.formatSize(e.size));
			h.date.setText(e.date);
		}
		//文件名
		h.name.setText(e.name);
		//返回新视图
		return convertView;
	}

}
