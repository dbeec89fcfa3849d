package cn.mc1.common;

/** Reports a chosen string, such as a path. */
public interface StringCallback {
	void onResult(String s);
}
