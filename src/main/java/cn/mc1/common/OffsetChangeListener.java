package cn.mc1.common;

/** Told when the cursor of the hex control moves. */
public interface OffsetChangeListener {
	void onOffsetChanged(HexDataSource source, long offset);
}
