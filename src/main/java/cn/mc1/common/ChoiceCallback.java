package cn.mc1.common;

/** Reports a picked entry: a string id when the dialog was built from ids, else a position. */
public interface ChoiceCallback {
	void onChoicePicked(int which);
}
