/*
 * Opens the color chooser when the settings color view is tapped. The chosen color goes to a
 * ColorPickResultListener, which reaches back through this listener for the two preview views and
 * the Settings to update.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.view.View;

import cn.mc1.common.ColorCallback;

final class ColorClickListener implements View.OnClickListener {
	final View colorView;
	final View colorBgView;
	final Settings settings;
	final Context context;
	
	ColorClickListener(View colorView_, View colorBgView_, Settings settings_, Context context_) {
		colorView = colorView_;
		colorBgView = colorBgView_;
		settings = settings_;
		context = context_;
	}

	@Override
	public final void onClick(View view) {
		ColorCallback callback = new ColorPickResultListener(this);
		// The chooser starts from the stored background color with its alpha forced to 0xD0, so
		// for example 0x00123456 is offered as 0xD0123456.
		Dialogs.showColorChooser(context, 0xD0 << 24 | settings.backgroundColor & 0xffffff, callback);
	}
	
}
