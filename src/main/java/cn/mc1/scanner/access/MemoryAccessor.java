/*
 * Wraps a VariableAccess backend with type mask helpers and the dialog flows that start searches.
 * Types are bit masks that can be combined: 1 byte, 2 word, 4 dword, 8 float. The WithDialog
 * methods check whether shared results exist to decide if the user is first asked for a type or a
 * change type; the callback they pass then calls searchExact or searchFuzzy. Subclasses override
 * attach and canWriteDirect.
 */
package cn.mc1.scanner.access;

import android.content.Context;

import cn.mc1.memsearch.Dialogs;
import cn.mc1.memsearch.MemoryResults;
import cn.mc1.memsearch.R;
import cn.mc1.memsearch.VariableAccess;

public class MemoryAccessor {
	protected VariableAccess memory;

	public MemoryAccessor(VariableAccess memory) {
		this.memory = memory;
	}

	/**
	 * Picks the sizes that can hold the value, e.g. 100 gives 7, 300 gives 6, 70000 gives 4, -200
	 * gives 6. withFloat adds 8.
	 */
	public static int computeTypeFlags(int value, boolean withFloat) {
		int flags;
		if(value >= 0) {
			if(value <= 65535) {
				if(value > 255) {
					flags = 6;
				} else {
					flags = 7;
				}
			} else {
				flags = 4;
			}
		} else if(value >= -32768) {
			if(value < -128) {
				flags = 6;
			} else {
				flags = 7;
			}
		} else {
			flags = 4;
		}

		return withFloat? 8|flags:flags;
	}

	public static String describeType(int type) {
		String txt = "";
		if((type & 8) != 0) {
			// Letters are added widest first, e.g. 7 gives "DWB" and 12 gives "FD".
			txt = "" + 'F';
		}

		if((type & 4) != 0) {
			txt = txt + 'D';
		}

		if((type & 2) != 0) {
			txt = txt + 'W';
		}

		if((type & 1) != 0) {
			txt = txt + 'B';
		}

		return txt;
	}

	/**
	 * Returns 0 for unknown resource ids. "Auto" returns autoType.
	 */
	public static int typeFromResource(int resource, int autoType) {
		int type = 0;
		switch(resource) {
			case R.string.str_data_type_auto:
				type = autoType;
				break;
			case R.string.str_data_type_dword:
				type = 4;
				break;
			case R.string.str_data_type_word:
				type = 2;
				break;
			case R.string.str_data_type_byte:
				type = 1;
				break;
			case R.string.str_data_type_float:
				type = 8;
		}

		return type;
	}

	public static String formatUnsigned(int value, int type) {
		String formatted;
		if((type & 4) != 0) {
			// Masking into a long prints negative ints unsigned, e.g. -1 gives 4294967295.
			formatted = Long.toString((long)value & 4294967295L);
		} else if((type & 2) != 0) {
			formatted = Integer.toString(value & '\uffff');
		} else {
			formatted = Integer.toString(value & 255);
		}

		return formatted;
	}

	public static String formatWithFloat(int value, int type) {
		String formatted;
		if((type & 8) == 0) {
			formatted = formatUnsigned(value, type);
		} else if(type == 8) {
			formatted = Float.toString(Float.intBitsToFloat(value));
		} else {
			// Mixed masks show both readings, e.g. type 12 holding the bits of 1.0f gives
			// "1065353216/1.0".
			formatted = formatUnsigned(value, type) + "/" + Float.toString(Float.intBitsToFloat(value));
		}

		return formatted;
	}

	public void attach(int pid) {
		// Regular processes attach with true; EmulatorAccessor passes false.
		memory.attachProcess(pid, true);
	}

	protected final void searchExact(int value, int types) {
		memory.exactSearch(value, types);
	}

	protected final void searchFuzzy(int code, int types) {
		memory.fuzzySearch(code, types);
	}

	public final void searchExactWithDialog(Context context, int value, int types, boolean enableFloat) {
		int flags = computeTypeFlags(value, enableFloat);
		MemoryResults shared = memory.getDataSource();
		int resultSize = shared.values.size();
		// The count is values.size(), or count when values is empty; zero means no results yet.
		if((resultSize == 0? shared.count : resultSize) == 0) {
			if(types != 0) {
				Dialogs.showSearching(context);
				memory.exactSearch(value, types);
			} else {
				// With types 0 the user picks a type, offered only among sizes that can hold the
				// value.
				Dialogs.showDataTypeDialog(context, new WriteTypeCallback(this, flags, context, value), flags, true);
			}
		} else {
			Dialogs.showSearching(context);
			// Later searches ignore types and use the computed flags, e.g. 300 with float on gives
			// 14.
			memory.exactSearch(value, flags);
		}

	}

	public final void searchFuzzyWithDialog(Context context, boolean enableFloat) {
		MemoryResults shared = memory.getDataSource();
		int resultSize = shared.values.size();
		if((resultSize == 0? shared.count : resultSize) > 0) {
			// With results the type is not asked; type 0 goes on to searchFuzzy.
			Dialogs.showChangeTypeDialog(context, new WriteAddressCallback(this, context, 0));
		} else {
			// Without results, enabled float offers all four types including float (15). Otherwise
			// only integer types are offered (7).
			int flags = enableFloat ? 15 : 7;
			Dialogs.showDataTypeDialog(context, new AutoTypeCallback(this, flags, context), flags, true);
		}
	}

	public final void searchUnion(Context context, int[] values) {
		Dialogs.showSearching(context);
		memory.unionSearch(values);
	}

	public boolean canWriteDirect() {
		return true;
	}
}
