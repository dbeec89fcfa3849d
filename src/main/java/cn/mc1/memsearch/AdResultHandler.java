package cn.mc1.memsearch;

/**
 * Run when the ad dialog is confirmed with no page to open: shows how to register.
 */
final class AdResultHandler implements Runnable {
	final GkMainView view;

	AdResultHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void run() {
		GkMainView.showRegisterDialog(this.view);
	}
}
