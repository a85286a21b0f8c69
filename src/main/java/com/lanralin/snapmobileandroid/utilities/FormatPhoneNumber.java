package com.lanralin.snapmobileandroid.utilities;

/**
 * Phone numbers for display ("(555) 123-4567") and for comparing ("5551234567").
 */
public class FormatPhoneNumber
{
	/**
	 * Ten digits give "(555) 123-4567"; eleven starting with 1 (with or without '+') give
	 * "+1 (555) 123-4567". Anything else, names and extensions included, comes back unchanged.
	 */
	public static String format(String number)
	{
		if (number == null || !number.matches("[0-9+()\\-. ]+")) return number;
		String digits = removeFormat(number);
		if (digits.startsWith("+")) digits = digits.substring(1);
		if (digits.length() == 10 && !number.startsWith("+"))
			return "(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6);
		if (digits.length() == 11 && digits.startsWith("1"))
			return "+1 (" + digits.substring(1, 4) + ") " + digits.substring(4, 7) + "-" + digits.substring(7);
		return number;
	}

	/** Keeps the digits and a leading '+': "+1 (555) 123-4567" gives "+15551234567"; null gives "". */
	public static String removeFormat(String number)
	{
		if (number == null) return "";
		StringBuilder plain = new StringBuilder();
		for (int i = 0; i < number.length(); i++)
		{
			char c = number.charAt(i);
			if (Character.isDigit(c) || (c == '+' && plain.length() == 0)) plain.append(c);
		}
		return plain.toString();
	}
}
