/*
 * Answers the OK button of an overwrite prompt by passing the chosen file's full path to the
 * listener held by the owner's owner.
 */
package cn.mc1.common;

import android.content.DialogInterface;

import java.io.File;

/** Overwriting the existing file was confirmed: the chooser reports it. */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final TextInputHandler owner;
	final File file;
	final String name;

	DeleteConfirmListener(TextInputHandler owner, File f, String name) {
		this.owner = owner;
		this.file = f;
		this.name = name;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// The whole path of file is reported, not the bare name.
		this.owner.owner.listener.onResult(this.file.getPath());
	}
}
