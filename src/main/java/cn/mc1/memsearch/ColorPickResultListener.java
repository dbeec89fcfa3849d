/*
 * Applies a picked color to the settings preview and stores it in Settings, marking the settings
 * as changed only when the value actually differs.
 */
package cn.mc1.memsearch;

import cn.mc1.common.ColorCallback;

final class ColorPickResultListener implements ColorCallback {
	final ColorClickListener owner;
	
	ColorPickResultListener(ColorClickListener o) {
		owner = o;
	}
	
	@Override
	public final void onColorPicked(int color) {
		owner.colorView.setBackgroundColor(color);
		// The backing view gets the color with each RGB channel's top bit flipped, so 0xD0123456
		// becomes 0xD092B4D6 and stays distinct from the swatch.
		owner.colorBgView.setBackgroundColor(color ^ 0x808080);
		Settings s = owner.settings;
		if (color != s.backgroundColor) {
			s.changed = true;
			s.backgroundColor = color;
		}
	}
	
}
