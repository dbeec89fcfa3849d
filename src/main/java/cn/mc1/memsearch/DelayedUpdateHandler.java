package cn.mc1.memsearch;

import cn.mc1.common.IntCallback;

/**
 * Writes the entered value to every shown address, then fetches the values again.
 */
final class DelayedUpdateHandler implements IntCallback {
	final GkMainView view;

	DelayedUpdateHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onIntEntered(int value) {
		view.engine.writeAllValues(value);
		view.engine.requestMore();
	}
}
