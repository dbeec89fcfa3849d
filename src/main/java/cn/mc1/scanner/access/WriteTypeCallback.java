package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.common.ChoiceCallback;
import cn.mc1.memsearch.Dialogs;

/**
 * After the user picks a type, starts the write for the stored address.
 */
final class WriteTypeCallback implements ChoiceCallback {
	final MemoryAccessor owner;
	final int flags;
	final Context context;
	final int address;

	WriteTypeCallback(MemoryAccessor owner, int flags, Context context, int address) {
		this.owner = owner;
		this.flags = flags;
		this.context = context;
		this.address = address;
	}

	@Override
	public final void onChoicePicked(int which) {
		int type = MemoryAccessor.typeFromResource(which, this.flags);
		// Type 0 means the choice was not a known data type, so nothing is written.
		if(type != 0) {
			Dialogs.showSearching(this.context);
			this.owner.writeAt(this.address, type);
		}

	}
}
