package cn.mc1.memsearch;

/**
 * Writes an edited value into memory and, on request, records it as a candidate.
 */
final class MemoryWriteListener implements ModifyValueListener {
	final GkMemoryView view;

	MemoryWriteListener(GkMemoryView view_) {
		view = view_;
	}

	public final void onValueApplied(MemoryValue value, String desc, int oldOperation, int newOperation) {
		SearchSession session = view.host.attachHandler(view.handler);

		// newOperation 0 skips the candidate list, 2 stores the value frozen, and any other nonzero
		// value stores it unfrozen.
		if (newOperation != 0) {
			session.getDataSource().putCandidate(value.address, value.value, value.type,
				(newOperation == 2), desc, value.size);
		}

		// Write the value with the width of its type, then refresh the page showing it
		switch (value.type) {
			case 1: {
				// Type 1 writes only the low byte of the value.
				byte b = (byte)value.value;
				view.adapter.session.writeValue(value.address, b, 1);
				view.adapter.pageAt(value.address).refresh(value.address, false);
				break;
			}
			case 2: {
				int v = (int)value.value;
				view.adapter.session.writeValue(value.address, v, 2);
				view.adapter.pageAt(value.address).refresh(value.address, false);
				break;
			}
			case 4:
			// Types 4 and 8 both pass the value truncated to int, with a width of 4.
			case 8: {
				int v = (int)value.value;
				view.adapter.session.writeValue(value.address, v, 4);
				view.adapter.pageAt(value.address).refresh(value.address, false);
				break;
			}
			// Values of any other type are neither written nor refreshed.
			default:
				break;
		}
	}

	public final void onEditMemoryRequested(int address) {}
}
