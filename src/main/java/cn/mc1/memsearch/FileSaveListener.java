package cn.mc1.memsearch;

import cn.mc1.common.StringCallback;

/** Save as: the chooser has already confirmed an overwrite, so the file is written at once. */
final class FileSaveListener implements StringCallback {
	final GkHexFileView view;

	FileSaveListener(GkHexFileView view) {
		this.view = view;
	}

	@Override
	public final void onResult(String path) {
		this.view.saveFile(path);
	}
}
