/*
 * Input filter that strips from typed or pasted text every character EngineLauncher.isSearchChar
 * rejects.
 */
package cn.mc1.memsearch;

import android.text.InputFilter;
import android.text.Spanned;

public final class HexInputFilter implements InputFilter {

	@Override
	public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		// Returning null keeps the input as is; a single bad character rebuilds the whole range,
		// so "1x2" becomes "12".
		for (int i = start; i < end; i++) {

			if (!EngineLauncher.isSearchChar(source.charAt(i))) {

				String sb = "";

				for (int j = start; j < end; j++) {

					if (EngineLauncher.isSearchChar(source.charAt(j))) {

						sb += source.charAt(j);
					}
				}

				return sb;
			}
		}

		return null;
	}
}
