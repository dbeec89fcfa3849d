/*
 * Copies the picked file byte for byte over the licence file in the app's files directory and
 * checks it with a new LicenseManager. A valid licence sends its registered id to the engine and
 * shows a done toast; any other result shows the trial-version message.
 */
package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.StringCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Copies the chosen licence file to where LicenseManager reads it, then checks it.
 */
final class LicenseImportHandler implements StringCallback {
	final GkMainView view;

	LicenseImportHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onResult(String path) {
		Context context = view.getContext();
		try {
			FileInputStream in = new FileInputStream(path);
			FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), LicenseManager.FILE_NAME));
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			in.close();
			out.close();
		} catch (Throwable t) {
			Dialogs.showException(context, t);
			return;
		}
		// A copy error shows the exception and returns above, so the check runs only after a
		// completed copy.
		LicenseManager checker = new LicenseManager();
		if (checker.checkLicense(context)) {
			view.engine.sendText(checker.getDisplayText());
			Dialogs.showToast(context, R.string.str_done);
		} else {
			Dialogs.showMessageDialog(context, null, context.getString(R.string.str_trial_version), null);
		}
	}
}
