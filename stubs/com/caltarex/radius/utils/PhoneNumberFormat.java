// Stand-in for com.caltarex.radius.utils.PhoneNumberFormat (outside library), handing on to
// libphonenumber; written from the project's callers.
package com.caltarex.radius.utils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

public class PhoneNumberFormat {
	private PhoneNumberFormat() {
	}

	/**
	 * A local (0...) or international (+..., 00...) number becomes E.164 digits without the "+",
	 * e.g. FR 0600000000 gives 33600000000. Any other number, or one that does not parse, is
	 * returned unchanged.
	 */
	public static String toRawNumber(String localCountryIso, String number) {
		if (!number.startsWith("0") && !number.startsWith("+"))
			return number;
		PhoneNumberUtil util = PhoneNumberUtil.getInstance();
		try {
			return util.format(util.parse(number, localCountryIso), PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
		} catch (NumberParseException e) {
			return number;
		}
	}
}
