/*
 * Runs a directory-browsing dialog in one of three modes: 1 opens a file, 2 saves a file, 3 picks
 * a directory. Each public entry point sets the mode, start path and result callback, then
 * showDialog loads the parent of the start path and builds an AlertDialog around a ListView.
 * FileListAdapter draws that ListView from the shared listing field. Clicks on rows walk up or
 * down the tree by reloading listing, and a click on a file reports its path. In save mode the OK
 * button leads to a name prompt handled by TextInputHandler, and in directory mode it reports the
 * directory being shown.
 */
package cn.mc1.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.mc1.memsearch.R;

import java.io.File;

public final class FileChooser implements DialogInterface.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Set only by the three public entry points; it decides whether the dialog gets an OK button
	 * and what onClick does with it.
	 */
	private int mode = 0;
	/**
	 * Current directory contents, replaced by loadDirectory and read directly by FileListAdapter
	 * and TextInputHandler, so every reload must be followed by notifyDataSetChanged to appear on
	 * screen.
	 */
	FileListing listing = null;
	Context context = null;
	
	private AlertDialog dialog = null;
	private TextView pathView = null;
	
	LayoutInflater inflater = null;
	
	/**成功选中文件的回调*/
	StringCallback listener = null;
	private EntryFilter filter = null;
	/**
	 * Replaced only when a caller passes a non-null start path; left empty, the browser opens at
	 * the root.
	 */
	private String startPath = "";
	private String title = "";
	/**
	 * TextInputHandler appends this to typed names that lack it; saveFile clears it.
	 */
	String extension = "";
	
	/**是否显示隐藏文件*/
	private boolean showHidden = false;
	
	/**文件显示适配器*/
	private BaseAdapter adapter = new FileListAdapter(this);
	
	public FileChooser(Context ctx, boolean showHidden) {
		context = ctx;
		this.showHidden = showHidden;
		inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * <p>功能描述：打开目录选择视图</p>
	 * @param title 视图标题
	 * */
	private void showDialog(String title) {
		//没有指定文件路径
		if(this.startPath == null) {
			return;
		}
		
		this.title = title;
		// Browsing starts in the parent of startPath, e.g. /sdcard/a.bin opens /sdcard and /sdcard
		// opens /; an empty or parentless path falls back to the root.
		String curDir = "";
		//始化至上级目录
		if(this.startPath.length() > 0) {
			//获取上级目录
			curDir = new File(this.startPath).getParent();
		}
		//默认显示根目录,curDir为空或者已经是根目录的时候有这种情况
		if(curDir == null || curDir.length() == 0) {
			curDir = "/";
		}
		
		// Must run before the path label is filled below, because that label reads listing.path.
		loadDirectory(curDir);
		
		String btnText = context.getString(R.string.str_cancel);
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
		.setTitle(title)
		.setNegativeButton(btnText, null);
		
		//获取/设置文件的时候允许返回结果
		if(this.mode == 2 || this.mode == 3) {
			btnText = context.getString(R.string.str_ok);
			builder.setPositiveButton(btnText, this);
		}
		
		//布局对象
		LinearLayout container = (LinearLayout)inflater.inflate(
				R.layout.dlg_file_browser, null);
		
		ListView lv = (ListView)container.findViewById(R.id.listFbFile);
		lv.setAdapter(this.adapter);
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		lv.setOnItemClickListener(this);
		
		//显示路径
		this.pathView = (TextView)container.findViewById(R.id.txtFbCurDir);
		this.pathView.setText(listing.path);
		
		builder.setView(container);
		// Kept so onItemClick can dismiss the dialog once a file is picked.
		this.dialog = Dialogs.showDialog(context, builder);
	}
	
	final void enterFileName(String curFile) {
		//获取文件路径最大长度
		int nMaxLen = 255 - this.listing.path.length();
		//输入对话框回调函数
		TextCallback callback = new TextInputHandler(this);
		InputFilter[] filters = new InputFilter[] {
				new InputFilter.LengthFilter(nMaxLen)
		};
		//显示输入对话框
		Dialogs.showEditDialog(context, title, curFile, filters, callback);
	}
	
	/**
	 * <p>功能描述：加载文件，选中的mode不同默认参数不同</p>
	 * @param startDir 读取的目录
	 * */
	private void loadDirectory(String startDir) {
		//根据启动方式不同显示的文件不同
		RootShell rs = new RootShell(context, this.showHidden);
		listing = rs.listFiles(startDir, this.mode != 1, filter);
	}
	
	/**
	 * <p>功能描述：开始打开文件</p>
	 * @param title 文件浏览窗口显示的标题
	 * @param startDir 浏览开始的文件路径
	 * @param listener 成功选中文件的回调处理
	 * */
	public final void openFile(String title, String startDir,
			StringCallback listener) {
		//打开文件方式
		this.mode = 1;
		// A null start path keeps the previous one, which is empty on a new chooser.
		if(startDir != null) {
			this.startPath = startDir;
		}
		this.listener = listener;
		this.filter = null;
		showDialog(title);
	}
	/**
	 * <p>功能描述：开始保存文件</p>
	 * @param title 显示的标题
	 * @param startDir 浏览开始的文件路径
	 * @param listener 成功选中目录的回调处理
	 * */
	public final void saveFile(String title, String startDir, StringCallback listener) {
		this.mode = 2;
		if(startDir != null) {
			this.startPath = startDir;
		}
		// With no extension, TextInputHandler keeps the typed name as it is.
		this.extension = null;
		this.listener = listener;
		showDialog(title);
	}
	
	/**
	 * <p>功能描述：打开目录</p>
	 * @param title 对话框显示的标题
	 * @param startDir 浏览开始的文件路径
	 * @param listener 对话框结束时的返回回调
	 * */
	public final void chooseDirectory(String title, String startDir, StringCallback listener) {
		this.mode = 3;
		if (startDir != null) {
			this.startPath = startDir;
		}
		this.listener = listener;
		showDialog(title);
	}
	
	@Override
	public final void onClick(DialogInterface dlg, int which) {
		if (this.mode == 3) {
			//选择文件夹
			if (this.listener != null) {
				this.listener.onResult(this.listing.path);
			}
		} else if (this.mode == 2) {
			// 保存文件
			File f = new File(this.startPath);
			String dir = f.getParent();
			String curFile = this.startPath;
			if (dir != null && dir.length() > 0) {
				// Keeps only the last name segment: /sdcard/a.bin has parent /sdcard, so the
				// substring is /a.bin and the slash is stripped below to give a.bin.
				curFile = f.getPath().substring(dir.length());
			}
			if (curFile.startsWith("/")) {
				curFile = curFile.substring(1);
			}
			enterFileName(curFile);
		}
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		FileEntry e = this.listing.entries.elementAt(position);
		// The adapter also treats the .. entry as a directory, so this name test must come first
		// to move up instead of into a child path named ..
		if (e.name.equals("..")) {
			// 上级目录
			File f = new File(this.listing.path);
			loadDirectory(f.getParent());
			// The path label and the list both read listing, so both are refreshed after each
			// reload.
			this.pathView.setText(this.listing.path);
			this.pathView.requestLayout();
			this.adapter.notifyDataSetChanged();
		} else if(e.directory) {
			//文件夹
			File f = new File(this.listing.path, e.name);
			loadDirectory(f.getPath());
			this.pathView.setText(this.listing.path);
			this.pathView.requestLayout();
			this.adapter.notifyDataSetChanged();
		} else {
			//文件
			this.dialog.dismiss();
			if (this.listener != null) {
				File f = new File(this.listing.path, e.name);
				this.listener.onResult(f.getPath());
			}
		}
	}

}
