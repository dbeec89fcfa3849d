/*
 * Input filter that keeps only hexadecimal digits in text being entered.
 */
package cn.mc1.common;

import android.text.InputFilter;
import android.text.Spanned;

public final class HexInputFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String validDigits = null;

		for (int i = start; i < end; i++) {
			if (!SystemUtils.isHexDigit(source.charAt(i))) {
				validDigits = "";
				break;
			}
		}

		// Null tells Android to accept the edit unchanged; otherwise the non-hex characters are
		// stripped, so typing "1g2" inserts "12".
		if (validDigits != null) {
			String output = validDigits;
			for (int i = start; i < end; i++) {
				if (SystemUtils.isHexDigit(source.charAt(i))) {
					output += source.charAt(i);
				}
			}
			return output;
		} else {
			return validDigits;
		}
	}
}
