package cn.mc1.common;

/** Reports the number typed into a number dialog. */
public interface IntCallback {
	void onIntEntered(int value);
}
