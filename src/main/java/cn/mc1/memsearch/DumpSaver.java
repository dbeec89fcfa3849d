/*
 * Runs once a destination folder has been chosen. It makes a subfolder named from the model's
 * package name and writes every line of allRegions to maps.txt there, one per line. It then takes
 * the start and end addresses from each selected line and passes both arrays to the model's
 * dumpRanges. A failed mkdirs stops everything with a message dialog. A failed maps.txt write
 * shows the exception, but the ranges are still dumped.
 */
package cn.mc1.memsearch;

import cn.mc1.common.Dialogs;
import cn.mc1.common.StringCallback;
import cn.mc1.common.SystemUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Writes the region lines to maps.txt in a folder named after the target package, then asks the
 * model to dump each address range into that folder.
 */
final class DumpSaver implements StringCallback {
	final GkMemoryView view;
	final LinkedList allRegions;
	final LinkedList selected;

	DumpSaver(GkMemoryView view_, LinkedList allRegions_, LinkedList selected_) {
		view = view_;
		allRegions = allRegions_;
		selected = selected_;
	}

	public final void onResult(String s) {
		String path = s + "/" + view.model.getPackageName();
		File dir = new File(path);

		// The dump is abandoned only when the folder is missing and mkdirs also fails; an existing
		// folder is reused as it is.
		if (!dir.exists() && !dir.mkdirs()) {
			Dialogs.showMessageDialog(view.getContext(), null, "Failed to create directory: " + path, null);

		} else {
			Dialogs.showToast(view.getContext(), view.getContext().getString(R.string.str_saving_to) + " " + path);
			OutputStreamWriter writer;

			try {
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path + "/maps.txt"));
				writer = new OutputStreamWriter(bos);
				Iterator iter = allRegions.iterator();

				try {
					while (iter.hasNext()) {
						writer.write(iter.next() + "\n");
					}
					writer.flush();
				} finally {
					// Closing in finally releases the file even when a write throws partway
					// through the list.
					writer.close();
				}

			} catch (Throwable t) {
				// Errors opening or writing maps.txt end up here and do not stop the range dump
				// below.
				Dialogs.showException(view.getContext(), t);
			}

			int count = selected.size();
			int[] starts = new int[count];
			int[] ends = new int[count];

			// Each range line starts with "xxxxxxxx-xxxxxxxx" in hex
			for (int i = 0; i < count; i++) {
				String rangeStr = (String)selected.get(i);
				// Example: for "0000a000-0000b000 rw-p", substring(0, 8) gives "0000a000" and
				// substring(9, 17) gives "0000b000". The cast to int keeps the low 32 bits, so
				// addresses above 0x7fffffff become negative ints.
				starts[i] = (int)SystemUtils.parseHexLong(rangeStr.substring(0, 8));
				ends[i] = (int)SystemUtils.parseHexLong(rangeStr.substring(9, 17));
			}
			view.model.dumpRanges(path, starts, ends);
		}
	}
}
