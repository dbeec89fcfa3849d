/*
 * Finishes the save flow by taking the name typed into the chooser's edit dialog and resolving it
 * against the directory being shown. It reports that path directly, or asks for overwrite
 * confirmation when the file already exists.
 */
package cn.mc1.common;

import cn.mc1.memsearch.R;

import java.io.File;
import java.util.Locale;

final class TextInputHandler implements TextCallback {
	final FileChooser owner;
	
	TextInputHandler(FileChooser owner) {
		this.owner = owner;
	}
	
	@Override
	public final void onTextEntered(String s) {
		s = s.trim();
		
		// The match ignores case: with extension .bin, Dump.BIN is kept and dump becomes dump.bin.
		if (this.owner.extension != null && this.owner.extension.length() > 0 && !s.toLowerCase(
				Locale.getDefault()).endsWith(this.owner.extension.toLowerCase(
						Locale.getDefault()))) {
			s += this.owner.extension;
		}
		
		if (this.owner.listener == null || s.length() == 0) {
			return;
		}
		File f;
		f = new File(this.owner.listing.path, s);
		if (!f.exists()) {
			this.owner.listener.onResult(f.getPath());
			return;
		}
		// 文件已存在时询问是否覆盖
		DeleteConfirmListener ss = new DeleteConfirmListener(this, f, s);
		Dialogs.showConfirm(this.owner.context,
				this.owner.context.getString(R.string.str_query_overwrite_file), ss);
	}

}
