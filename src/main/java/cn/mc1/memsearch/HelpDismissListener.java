/*
 * Reopens the help topic list whenever a help message is dismissed, using the context held by the
 * HelpItemSelectListener that showed it.
 */
package cn.mc1.memsearch;

import android.content.DialogInterface;

final class HelpDismissListener implements DialogInterface.OnDismissListener {
	final HelpItemSelectListener owner;
	
	HelpDismissListener(HelpItemSelectListener o) {
		owner = o;
	}
	
	@Override
	public final void onDismiss(DialogInterface dialog) {
		Dialogs.showHelpDialog(owner.context);
	}
	
}
