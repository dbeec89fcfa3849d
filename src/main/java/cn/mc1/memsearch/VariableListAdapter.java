/*
 * Holds and renders the rows of a variable browser. addEntry decodes little-endian records into
 * rows. The expand methods replace the list with a header row followed by its chunks or elements.
 * The update methods patch a row in place, using an index counted after that header. Each row
 * shows a number, a hex address, a readable type and a value formatted by signature letter, and an
 * empty list still shows one 'no data' row.
 */
package cn.mc1.memsearch;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.mc1.common.SystemUtils;

import java.util.Vector;

public final class VariableListAdapter extends BaseAdapter {

	/**
	 * Rows in display order; after an expand, entry 0 is the header row and its children follow.
	 */
	private Vector entries;
	private LayoutInflater inflater;

	public VariableListAdapter(Context context) {

		this.entries = new Vector(100);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	// Size in bytes of a value with the given type signature
	private static int sizeOfType(String signature) {

		// Element width used to step through arrays: 2 for C and S, 1 for B and Z, 8 for D and J,
		// and 4 for anything else, including I, F and references.
		int typeSize = 4;

		switch (signature.charAt(0)) {

		case 'C':
		case 'S':
			typeSize = 2;
			break;
		case 'B':
		case 'Z':
			typeSize = 1;
			break;
		case 'D':
		case 'J':
			typeSize = 8;
			break;
		}

		return typeSize;
	}

	// Check if entry is a placeholder (non-data entry)
	public static boolean isPlaceholder(VariableEntry entry) {

		// Types 100 to 103 show '..' in place of an address and leave the type and value columns
		// blank.
		return (entry.type == 100 || entry.type == 101 || entry.type == 102 || entry.type == 103);
	}

	// Describe variable type
	private static String describeType(VariableEntry entry) {

		String typeName;

		if (isPlaceholder(entry)) {

			typeName = "";

		} else {

			// Each leading '[' adds a dimension tag: the first is the real length unless the type
			// is 104 or 101, and later ones are '[]'. For "[[I" with length 5 this gives
			// DWORD[5][].
			String extraTags = "";

			String paramType = entry.signature;

			while (paramType.startsWith("[")) {

				paramType = paramType.substring(1);

				if (extraTags.length() == 0 && entry.type != 104
						&& entry.type != 101) {

					extraTags = "[" + entry.length + "]";

				} else {

					extraTags = extraTags + "[]";
				}
			}

			// After the brackets are removed, "Ljava/lang/String;" loses its L and semicolon and
			// gets dots, then the common prefix is cut, giving "String".
			typeName = entry.signature.replace("[", "");

			if (typeName.startsWith("L")) {

				typeName = typeName.substring(1, typeName.length() - 1).replaceAll("/", ".");

				if (typeName.startsWith("java.lang.")) {

					typeName = typeName.substring(10);

				} else if (typeName.startsWith("android.")) {

					typeName = typeName.substring(8);

				} else if (typeName.startsWith("com.android.internal.")) {

					typeName = typeName.substring(21);
				}

			} else if (typeName.length() == 1) {

				// One-letter primitive codes become readable names; any other single letter stays
				// as it is.
				if ("D".equals(typeName)) {

					typeName = "DOUBLE FLOAT";
				}

				if ("F".equals(typeName)) {

					typeName = "FLOAT";
				}

				if ("J".equals(typeName)) {

					typeName = "QWORD";
				}

				if ("I".equals(typeName)) {

					typeName = "DWORD";
				}

				if ("S".equals(typeName)) {

					typeName = "WORD";
				}

				if ("C".equals(typeName)) {

					typeName = "CHAR";
				}

				if ("B".equals(typeName)) {

					typeName = "BYTE";
				}

				if ("Z".equals(typeName)) {

					typeName = "BOOLEAN";
				}
			}

			typeName = typeName + extraTags;
		}

		return typeName;
	}

	// Reset rows
	public final void setSingleEntry(VariableEntry initialValue) {

		// A null argument leaves the list empty, so only the 'no data' row shows.
		this.entries.clear();

		if (initialValue != null) {

			this.entries.add(initialValue);
		}

		this.notifyDataSetChanged();
	}

	// Add row
	public final void addEntry(byte[] data) {

		VariableEntry varInfo = new VariableEntry();

		// Record layout, with every int little-endian: address at 0, type byte at 4, object id at
		// 5, signature length at 9 and signature bytes from 13.
		varInfo.address = SystemUtils.readIntLE(data, 0);
		varInfo.type = data[4];
		varInfo.objectId = SystemUtils.readIntLE(data, 5);

		int signatureLen = SystemUtils.readIntLE(data, 9);
		varInfo.signature = new String(data, 13, signatureLen);

		int dataOffset = 13 + signatureLen;

		// Only types 2 and 3 carry a name and a value: a name length, the name bytes, then two
		// ints that form the value.
		if (varInfo.type == 2 || varInfo.type == 3) {

			int nameLen = SystemUtils.readIntLE(data, dataOffset);
			dataOffset += 4;

			varInfo.name = new String(data, dataOffset, nameLen);
			dataOffset += nameLen;

			// Assemble 64-bit value from two 32-bit halves
			long lowBits = SystemUtils.readIntLE(data, dataOffset) & 0xFFFFFFFFL;
			long highBits = SystemUtils.readIntLE(data, dataOffset + 4) & 0xFFFFFFFFL;
			// Masking stops sign extension: a low int of -1 with a high int of 1 gives
			// 0x1FFFFFFFF, not -1.
			varInfo.value = (highBits << 32) | lowBits;

			if (varInfo.signature.startsWith("[")) {

				// For arrays, the high half of the value is taken as the element count.
				varInfo.length = (int) highBits;
			}
		}

		this.entries.add(varInfo);

		this.notifyDataSetChanged();
	}

	// Split an array into chunks of up to 30 elements
	public final void expandArray(VariableEntry arrayEntry) {

		// The array row stays first and chunk rows of up to 30 elements follow; a length of 0 adds
		// no chunks.
		this.entries.clear();
		this.entries.add(arrayEntry);

		String elementSignature = arrayEntry.signature.substring(1);
		int elementSize = sizeOfType(elementSignature);

		// Elements are taken to start 16 bytes past the array address.
		int chunkStart = arrayEntry.address + 16;
		int processed = 0;

		while (processed < arrayEntry.length) {

			int chunkSize = 30;

			// The last chunk takes the remainder: a length of 75 gives chunks 0-29, 30-59 and
			// 60-74.
			if (processed + 30 > arrayEntry.length) {

				chunkSize = arrayEntry.length - processed;
			}

			VariableEntry childEntry = new VariableEntry();

			childEntry.name =
					arrayEntry.name + "[" + processed + "-" + (processed + chunkSize - 1) + "]";
			childEntry.objectId = arrayEntry.objectId;
			childEntry.address = chunkStart;
			childEntry.parentAddress = arrayEntry.address;
			childEntry.signature = elementSignature;
			// Type 104 marks a chunk row, which drops the length tag from its type and shows only
			// its name, such as "arr[0-29]".
			childEntry.type = 104;
			childEntry.index = processed;
			childEntry.length = chunkSize;

			this.entries.add(childEntry);

			processed += chunkSize;
			// The next chunk starts after chunkSize elements, which is 120 bytes per full chunk
			// for I.
			chunkStart += chunkSize * elementSize;
		}

		this.notifyDataSetChanged();
	}

	// Update array metadata
	public final void updateArrayInfo(byte[] data) {

		int targetIndex = SystemUtils.readIntLE(data, 0);
		// The index counts rows after the header at entries[0], so index 0 updates entries[1]; an
		// index past the list throws.
		VariableEntry targetEntry = (VariableEntry) this.entries.get(targetIndex + 1);

		// Bytes 4 and 8 hold the new length and base address, and the row's address is set to that
		// base as well.
		targetEntry.length = SystemUtils.readIntLE(data, 4);
		targetEntry.parentAddress = SystemUtils.readIntLE(data, 8);
		targetEntry.address = targetEntry.parentAddress;

		this.notifyDataSetChanged();
	}

	// Expand a chunk of sub-arrays into its elements
	public final void expandSubArrays(VariableEntry parentEntry) {

		// Replaces the list with the chunk row and one type-105 row per element, named by absolute
		// index: chunk "arr[30-59]" yields "arr[30]" through "arr[59]".
		this.entries.clear();
		this.entries.add(parentEntry);

		int bracketPos = parentEntry.name.lastIndexOf('[');
		String baseName = parentEntry.name.substring(0, bracketPos);

		String sig = parentEntry.signature;
		int elementSize = sizeOfType(sig);

		for (int i = 0; i < parentEntry.length; i++) {

			VariableEntry childEntry = new VariableEntry();

			childEntry.name = baseName + "[" + (parentEntry.index + i) + "]";
			childEntry.objectId = parentEntry.objectId;
			childEntry.parentAddress = parentEntry.parentAddress;
			// Each element sits elementSize bytes after the previous one, starting at the chunk's
			// address.
			childEntry.address = parentEntry.address + (elementSize * i);
			childEntry.signature = sig;
			childEntry.type = 105;
			childEntry.index = parentEntry.index + i;
			childEntry.length = 0;
			childEntry.value = 0;

			this.entries.add(childEntry);
		}

		this.notifyDataSetChanged();
	}

	// Update variable value
	public final void updateFieldValue(byte[] data) {

		// Uses the same header-relative index as updateArrayInfo; bytes 4 and 8 give the new
		// address and the signature length, and the signature starts at 12.
		int targetIndex = SystemUtils.readIntLE(data, 0);
		VariableEntry targetEntry = (VariableEntry) this.entries.get(targetIndex + 1);

		targetEntry.address = SystemUtils.readIntLE(data, 4);

		int signatureLength = SystemUtils.readIntLE(data, 8);

		try {

			// Any exception in this block is caught, fields set before it stay as set, and the
			// list is still refreshed.
			targetEntry.signature = new String(data, 12, signatureLength, "ASCII");

			int valueOffset = 12 + signatureLength;

			// Read 64-bit value (two 32-bit reads)
			long lowBits = SystemUtils.readIntLE(data, valueOffset) & 0xFFFFFFFFL;
			int highBitsOffset = valueOffset + 4;

			boolean isWide =
					targetEntry.signature.equals("D") || targetEntry.signature.equals("J");

			// Only D and J read the second int; every other signature uses the low 32 bits.
			if (isWide) {

				long highBits = SystemUtils.readIntLE(data, highBitsOffset) & 0xFFFFFFFFL;
				targetEntry.value = (highBits << 32) | lowBits;

			} else {

				if (targetEntry.signature.startsWith("[")
						|| targetEntry.signature.startsWith("L")) {

					// Reference signatures store the low int as the object id and leave the value
					// unchanged.
					targetEntry.objectId = (int) lowBits;

				} else {

					targetEntry.value = lowBits;
				}
			}

		} catch (Throwable e) {
		}

		this.notifyDataSetChanged();
	}

	// Expand a chunk into its elements, each with length 1
	public final void expandElements(VariableEntry arrayEntry) {

		this.entries.clear();
		this.entries.add(arrayEntry);

		int bracketPos = arrayEntry.name.lastIndexOf('[');
		String baseName = arrayEntry.name.substring(0, bracketPos);

		String sig = arrayEntry.signature;
		int elemSize = sizeOfType(sig);

		for (int i = 0; i < arrayEntry.length; i++) {

			VariableEntry childEntry = new VariableEntry();

			childEntry.name = baseName + "[" + (arrayEntry.index + i) + "]";
			childEntry.objectId = arrayEntry.objectId;
			childEntry.parentAddress = arrayEntry.parentAddress;
			childEntry.address = arrayEntry.address + (elemSize * i);
			childEntry.signature = sig;
			childEntry.type = 105;
			childEntry.index = arrayEntry.index + i;
			// Differs from expandSubArrays only in giving children length 1 rather than 0.
			childEntry.length = 1;
			childEntry.value = 0;

			this.entries.add(childEntry);
		}

		this.notifyDataSetChanged();
	}

	@Override
	public final int getCount() {

		int count = this.entries.size();

		// An empty list reports one row so that getView can show the 'no data' message.
		if (count == 0) {

			count = 1;
		}

		return count;
	}

	@Override
	public final Object getItem(int position) {

		return (this.entries.size() == 0 ? null : this.entries.get(position));
	}

	@Override
	public final long getItemId(int position) {

		return position;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {

		View rowView;
		RowHolder holder;

		if (this.entries.size() == 0) {

			TextView single = (TextView) inflater.inflate(R.layout.list_single, null);

			rowView = single;

			single.setText(this.inflater.getContext().getString(R.string.str_no_data));

		} else {

			// A view is reused only when it carries a RowHolder tag, which the 'no data' view
			// lacks.
			if (convertView != null && convertView.getTag() instanceof RowHolder) {

				holder = (RowHolder) convertView.getTag();
				rowView = convertView;

			} else {

				rowView = this.inflater.inflate(R.layout.list_variable, null);

				holder = new RowHolder();

				holder.numberView = (TextView) rowView.findViewById(R.id.textViewNo);
				holder.addressView = (TextView) rowView.findViewById(R.id.textViewAddress);
				holder.typeView = (TextView) rowView.findViewById(R.id.textViewType);
				holder.valueView = (TextView) rowView.findViewById(R.id.textViewValue);

				rowView.setTag(holder);
			}

			VariableEntry theValue = (VariableEntry) this.entries.get(position);

			holder.numberView.setText(Integer.toString(position + 1));
			holder.addressView.setText(isPlaceholder(theValue) ? ".."
					: String.format("%08X", theValue.address));

			if (theValue.type == 0) {

				holder.typeView.setText("");
				holder.valueView.setText(describeType(theValue));

			} else {

				holder.typeView.setText(describeType(theValue));

				String showText;

				if (isPlaceholder(theValue)) {

					showText = "";

				} else if (theValue.type == 1) {

					showText = "super";

				} else {

					// Chunk rows and signatures longer than one letter show only the name;
					// primitives append their value, decoded by signature.
					if (theValue.type == 104 || theValue.signature.length() != 1) {

						showText = theValue.name;

					} else if ("D".equals(theValue.signature)) {

						// The stored bits are reinterpreted, not converted, so 0x3FF0000000000000
						// displays as 1.0.
						showText = theValue.name + ": "
								+ Double.toString(Double.longBitsToDouble(theValue.value));

					} else if ("F".equals(theValue.signature)) {

						showText = theValue.name + ": "
								+ Float.toString(Float.intBitsToFloat((int) theValue.value));

					} else if ("J".equals(theValue.signature)) {

						showText = theValue.name + ": " + Long.toString(theValue.value);

					} else if ("I".equals(theValue.signature)) {

						showText = theValue.name + ": "
								+ Long.toString(theValue.value & 0xFFFFFFFFL);

					} else if ("S".equals(theValue.signature)) {

						showText = theValue.name + ": " + Long.toString(theValue.value & 0xFFFF);

					} else if ("C".equals(theValue.signature)) {

						char theChar = (char) (theValue.value & 0xFFFF);

						// Control characters such as newline show only as a number, without the
						// quoted character.
						if (!Character.isISOControl(theChar)) {

							showText = theValue.name + ": "
									+ Long.toString(theValue.value & 0xFFFF) + "('" + theChar
									+ "')";

						} else {

							showText = theValue.name + ": "
									+ Long.toString(theValue.value & 0xFFFF);
						}

					} else if ("B".equals(theValue.signature) || "Z".equals(theValue.signature)) {

						// B and Z print their low byte unsigned, so 0xFF shows as 255.
						showText = theValue.name + ": " + Long.toString(theValue.value & 0xFF);

					} else {

						showText = theValue.name;
					}
				}

				holder.valueView.setText(showText);
			}
		}

		return rowView;
	}
}
