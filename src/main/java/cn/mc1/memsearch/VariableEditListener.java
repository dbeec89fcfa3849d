package cn.mc1.memsearch;

final class VariableEditListener implements ModifyValueListener {

	final GkVariableView view;

	VariableEditListener(GkVariableView view) {

		this.view = view;
	}

	@Override
	public final void onValueApplied(MemoryValue value, String text, int oldOperation, int newOperation) {

		// newOperation 0 skips storing a candidate, and 2 passes true. The value is always sent and
		// the view reloaded.
		if (newOperation != 0) {

			this.view.model.getDataSource().putCandidate(value.address, value.value, value.type,
					newOperation == 2, text, value.size);
		}

		this.view.model.writeValue(value.address, value.value, value.type);

		this.view.reload();
	}

	@Override
	public final void onEditMemoryRequested(int address) {

		this.view.host.showMemoryEditor(address);
	}
}
