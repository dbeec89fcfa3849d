/*
 * Copies text to the system clipboard as plain text, and does nothing when the clipboard service
 * is unavailable.
 */
package cn.mc1.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/** Puts plain text on the clipboard. */
public final class ClipboardUtil {
	public static final void copyText(Context ctx, String text) {
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cm != null) {
			// The same text serves as the clip's label and as its content.
			cm.setPrimaryClip(ClipData.newPlainText(text, text));
		}
	}
}
