package com.elvalio.itelmobiledialer.util;

public final class NumberUtil {
	/**
	 * Keeps digits only. A leading "00" is dropped (0049171 becomes 49171), a single leading 0
	 * becomes the country code (0-171 with 880 becomes 880171), and anything else stays as it is.
	 */
	public static String normalize(final String number, final String countryCode) {
		final String digits = number.replaceAll("[^0-9]", "");
		if (digits.startsWith("00"))
			return digits.substring(2);
		if (digits.startsWith("0"))
			return countryCode + digits.substring(1);
		return digits;
	}
}
