/*
 * Maps a picked help topic, given as its menu string resource id, to the matching help text
 * resource and shows it as a message titled with the topic. The message's dismiss listener brings
 * the topic list back, so the user returns to the list after each topic.
 */
package cn.mc1.memsearch;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;

final class HelpItemSelectListener implements ChoiceCallback {
	final Context context;

	HelpItemSelectListener(Context ctx) {
		context = ctx;
	}

	@Override
	public final void onChoicePicked(int which) {
		int content = 0;
		switch (which) {
		case R.string.str_menu_help_summary:
			content = R.string.str_help_summary;
			break;
		case R.string.str_menu_help_exact_search:
			content = R.string.str_help_exact_search;
			break;
		case R.string.str_menu_help_fuzzy_search:
			content = R.string.str_help_fuzzy_search;
			break;
		case R.string.str_menu_help_union_search:
			content = R.string.str_help_union_search;
			break;
		case R.string.str_menu_help_data_type:
			content = R.string.str_help_data_type;
			break;
		case R.string.str_menu_help_search_mode:
			content = R.string.str_help_search_mode;
			break;
		case R.string.str_menu_help_others:
			content = R.string.str_help_others;
			break;
		}

		// An id outside the seven topics leaves content at 0, so no message is shown and the list
		// does not reopen.
		if (content != 0) {
			HelpDismissListener dl = new HelpDismissListener(this);
			Dialogs.showMessageWithListener(context, which, content, dl);
		}
	}
}
