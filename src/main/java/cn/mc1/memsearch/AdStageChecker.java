package cn.mc1.memsearch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stage of the download offers (0 and 1 are offers, 2 the closing note). The view and click counts
 * of a finished stage are kept in the settings as "adv<stage>" and "adc<stage>" (see GkMainView,
 * reply 41).
 */
final class AdStageChecker {
	int stage = 0;
	boolean localeSupported = true;

	/**
	 * Skips the stages already finished and asks the engine about the current one; the engine
	 * answers with reply 41.
	 */
	final void checkAdStage(Context context, SearchSession session) {
		SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
		while (prefs.contains("adv" + stage)) {
			stage++;
		}
		int views = 0;
		int clicks = 0;
		if (stage > 0) {
			views = prefs.getInt("adv" + (stage - 1), 0);
			clicks = prefs.getInt("adc" + (stage - 1), 0);
		}
		session.sendAdStage(stage, localeSupported, views, clicks);
	}
}
