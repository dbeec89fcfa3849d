package cn.mc1.memsearch;

/**
 * Process picked in the picker: the session attaches to it, as SearchSession.showWindow does for
 * the foreground app.
 */
final class WebPageHandler implements ResultListener {
	final GkMainView view;

	WebPageHandler(GkMainView view) {
		this.view = view;
	}

	@Override
	public final void onResult(ProcessInfo info) {
		this.view.engine.sendWritableDir(EngineLauncher.chooseWritableDir(this.view.getContext()));
		this.view.engine.startSearch(info.pid, info.label, info.processName);
	}
}
