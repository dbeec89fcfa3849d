package cn.mc1.memsearch;

import android.view.View;

/**
 * OK of the ad dialog: opens the offered page, or with no page runs the result handler.
 */
final class AdLinkHandler implements View.OnClickListener {
	final AdStageChecker checker;
	final Runnable result;
	final String url;

	AdLinkHandler(AdStageChecker checker, Runnable result, String url) {
		this.checker = checker;
		this.result = result;
		this.url = url;
	}

	@Override
	public final void onClick(View v) {
		if (this.url != null && this.url.length() > 0) {
			EngineLauncher.startServiceWith(v.getContext(), "show_webpage", this.url);
		} else {
			this.result.run();
		}
	}
}
