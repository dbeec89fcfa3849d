package cn.mc1.memsearch;

final class VariableEditListener implements ModifyValueListener {

	final GkVariableView view;

	VariableEditListener(GkVariableView view) {

		this.view = view;
	}

	@Override
	public final void onValueApplied(MemoryValue value, String text, int action, int target) {

		// Target 0 skips storing a candidate, and target 2 passes true. The value is always sent
		// and the view reloaded.
		if (target != 0) {

			this.view.model.getDataSource().putCandidate(value.address, value.value, value.type,
					target == 2, text, value.size);
		}

		this.view.model.writeValue(value.address, value.value, value.type);

		this.view.reload();
	}

	@Override
	public final void onEditMemoryRequested(int address) {

		this.view.host.onSelect(address);
	}
}
