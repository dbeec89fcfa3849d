package cn.mc1.common;

/** Reports the color picked in the color chooser. */
public interface ColorCallback {
	void onColorPicked(int color);
}
