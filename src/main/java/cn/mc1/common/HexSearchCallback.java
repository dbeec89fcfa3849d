package cn.mc1.common;

/** Reports the text of the hex search dialog and the state of its checkbox. */
public interface HexSearchCallback {
	void onHexSearch(String text, boolean flag);
}
