package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.memsearch.Dialogs;

/**
 * After the user picks a type, starts the exact search for the stored value.
 */
final class WriteTypeCallback implements ChoiceCallback {
	final MemoryAccessor owner;
	final int flags;
	final Context context;
	final int value;

	WriteTypeCallback(MemoryAccessor owner, int flags, Context context, int value) {
		this.owner = owner;
		this.flags = flags;
		this.context = context;
		this.value = value;
	}

	@Override
	public final void onChoicePicked(int which) {
		int type = MemoryAccessor.typeFromResource(which, this.flags);
		// Type 0 means the choice was not a known data type, so nothing is searched.
		if(type != 0) {
			Dialogs.showSearching(this.context);
			this.owner.searchExact(this.value, type);
		}

	}
}
