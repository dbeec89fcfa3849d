/*
 * Input filter that keeps decimal digits and allows a minus sign only as source character 0
 * inserted at the start of the field.
 */
package cn.mc1.common;

import android.text.InputFilter;
import android.text.Spanned;

public final class SignedDigitFilter implements InputFilter {

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String validDigits = null;

		for (int i = start; i < end; i++) {
			if (!SystemUtils.isDecimalDigit(source.charAt(i)) && !(i == 0 && dstart == 0 && source.charAt(0) == '-')) {
				validDigits = "";
				break;
			}
		}

		// Null accepts the edit as typed; otherwise disallowed characters are dropped, so "-1a2"
		// typed into an empty field becomes "-12".
		if (validDigits != null) {
			String output = validDigits;
			for (int i = start; i < end; i++) {
				if (SystemUtils.isDecimalDigit(source.charAt(i)) || i == 0 && dstart == 0 && source.charAt(0) == '-') {
					output += source.charAt(i);
				}
			}
			return output;
		} else {
			return validDigits;
		}
	}
}
