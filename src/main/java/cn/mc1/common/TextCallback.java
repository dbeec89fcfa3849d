package cn.mc1.common;

/** Reports the text typed into an edit dialog. */
public interface TextCallback {
	void onTextEntered(String text);
}
