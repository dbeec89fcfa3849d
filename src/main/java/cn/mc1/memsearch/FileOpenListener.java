package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.Dialogs;
import cn.mc1.common.RootShell;
import cn.mc1.common.StringCallback;

import java.io.FileInputStream;
import java.io.FileNotFoundException;

/** A file was picked: its bytes are read (through the root shell when plain reading fails) and shown. */
final class FileOpenListener implements StringCallback {
	final GkHexFileView view;
	final Context context;

	FileOpenListener(GkHexFileView view, Context context) {
		this.view = view;
		this.context = context;
	}

	/** The whole file, or null when it cannot be read directly. */
	private static byte[] readFile(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			try {
				long n = fis.getChannel().size();
				byte[] data = new byte[(int) n];
				int at = 0;
				for (int r; at < data.length && (r = fis.read(data, at, data.length - at)) > 0;) {
					at += r;
				}
				return at == data.length ? data : null;
			} finally {
				fis.close();
			}
		} catch (Throwable e) {
			return null;
		}
	}

	@Override
	public final void onResult(String path) {
		byte[] data = readFile(path);
		if (data == null) {
			data = new RootShell(this.context, true).loadFile(path);
		}
		if (data == null) {
			Dialogs.showException(this.context, new FileNotFoundException(path));
			return;
		}
		this.view.model.buffer = data;
		this.view.model.size = data.length;
		this.view.model.fileName = path;
		this.view.model.modified = false;
		// Puts the cursor on the first byte and fills the value fields.
		this.view.hexControl.setAdapter(this.view.model, this.view);
	}
}
