package it.renvalor.stadio.guardianlib;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class StringUtils {
	public static <T> String join(final String delimiter, final Iterable<T> iterable) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		// Null elements are appended as the text "null".
		for (final T o : iterable) {
			if (first)
				first = false;
			else
				sb.append(delimiter);
			sb.append(o);
		}
		return sb.toString();
	}


    public static String[] split(String str, int maxLen) {
        // One piece per maxLen characters, with the last piece holding the remainder. A length of
        // 10 with maxLen 4 gives 3 pieces of 4, 4 and 2 characters. An empty string gives an empty
        // array.
        final int numLines = (int) Math.ceil(str.length() / (double) maxLen);
        final String[] arr = new String[numLines];
        for (int i=0; i<arr.length; i++) {
            int start = i * maxLen;
            int end = start + maxLen;
            end = Math.min(end, str.length());
            arr[i] = str.substring(start, end);
        }
        return arr;
    }

    /** Returns the last {@code len} characters in {@code str}. */
    public static String getLast(String str, int len) {
        // Strings no longer than len are returned unchanged.
        if (str.length() <= len)
            return str;
        return str.substring(str.length() - len);
    }

    /**
     * Compare the first string with the second. Unlike the string compareTo method this method allows to
     * pass <code>null</code> arguments and can handles them properly.
     *
     * @return 0 if both strings are <code>null</code>, 1 if {@code str1} is <code>null</code>, -1 if {@code str2} is <code>null</code>, the result of compareTo otherwise
     */
    public static int safeCompare(String str1, String str2) {
        // Nulls sort after every non-null string.
        return str1 == null && str2 == null ? 0 : (str1==null?1:(str2==null?-1:str1.compareTo(str2)));
    }

    /**
     * Compare the first string with the second ignoring the case. Unlike the string compareToIgnoreCase method this method allows to
     * pass <code>null</code> arguments and can handles them properly.
     *
     * @return 0 if both strings are <code>null</code>, 1 if {@code str1} is <code>null</code>, -1 if {@code str2} is <code>null</code>, the result of compareToIgnoreCase otherwise
     */
    public static int safeCompareIngoreCase(String str1, String str2) {
        return str1 == null && str2 == null ? 0 : (str1==null?1:(str2==null?-1:str1.compareToIgnoreCase(str2)));
    }

    /**
     * Test a String inside another ignoring the case
     * @param   str1        The full string to be tested
     * @param   str2        The substring to be searched inside str1
     * @return  boolean which is true if the substring occurs at least once
     *          inside the full string
     */
    public static boolean contaisIgnoreCase(String str1, String str2) {
        // The result depends on the device's default locale, because lowercasing is
        // locale-sensitive.
        return contaisIgnoreCase(str1, str2, Locale.getDefault());
    }

    /**
     * Test a String inside another ignoring the case
     * @param   main        The full string to be tested
     * @param   cmp         The substring to be searched inside main
     * @param   locale      The locale to be used for lowercasing operation
     * @return  boolean which is true if the substring occurs at least once
     *          inside the full string
     */
    public static boolean contaisIgnoreCase(String main, String cmp, Locale locale) {
        return indexOfIgnoreCase(main, cmp, locale) >= 0;
    }

    /**
     * Test a String inside another ignoring the case
     * @param   main        The full string to be tested
     * @param   cmp         The substring to be searched inside main
     * @return  int         The index of substring into String
     *          inside the full string
     */
    public static int indexOfIgnoreCase(String main, String cmp) {
        return indexOfIgnoreCase(main, cmp, Locale.getDefault());
    }

    /**
     * Test a String inside another ignoring the case using the specified Locale
     * @param   main        The full string to be tested
     * @param   cmp         The substring to be searched inside main
     * @param   locale      The locale to be used for lowercasing operation 
     * @return  int         The index of substring into String
     *          inside the full string
     */
    public static int indexOfIgnoreCase(String main, String cmp, Locale locale) {
        // The returned index refers to the lowercased text. It matches positions in main only
        // where lowercasing keeps the length.
        return main.toLowerCase(locale).indexOf(cmp.toLowerCase(locale));
    }

    /**
     * Returns true if string is {@code null} or contains only white spaces.
     * Contrary to TextUtils.isEmpty this method return <code>true</code> if the {@code String} contains only white spaces
     * @param str a {@link CharSequence} to check
     * @return true if string is {@code null} or contains only white spaces.
     */
    public static boolean isNullOrEmpty(CharSequence str) {
        // Whitespace-only text counts as empty, unlike TextUtils.isEmpty.
        return str == null || TextUtils.getTrimmedLength(str) == 0;
    }

    /**
     * Return the specified string if not <code>null</code>, otherwise if {@code str} is <code>null</code> or empty return {@code defaultStr}
     *
     * @param str        The string to be checked for emptiness
     * @param defaultStr the value to be returned if {@code str} is <code>null</code> or empty
     * @return a {@link String} argument
     */
    public static String nvl(String str, String defaultStr) {
        // A whitespace-only str also yields defaultStr.
        return isNullOrEmpty(str) ? defaultStr : str;
    }

    /**
     * Return the specified string if not <code>null</code>, otherwise if {@code str} is <code>null</code> or empty return {@code defaultStr}
     *
     * @param str        The string to be checked for emptiness
     * @param defaultStr the value to be returned if {@code str} is <code>null</code> or empty
     * @return a {@link CharSequence} argument
     */
    public static CharSequence nvl(CharSequence str, CharSequence defaultStr) {
        return isNullOrEmpty(str) ? defaultStr : str;
    }

    /**
     * Returns the first non empty String argument.
     * If all values are empty or null return null
     *
     * @param strings the {@code String} arguments to be tested
     * @return the first non empty argument or <code>null</code> if all strings are empty or {@code null}.
     */
    public static String nvl(String... strings) {
        // Returns null when no arguments are given.
        for (String str : strings)
            if (!isNullOrEmpty(str)) return str;
        return null;
    }

    /**
     * Join an array of {@link CharSequence} and append them with the {@code delimiter}.
     *
     * @param delimiter   the string to append between {@link CharSequence} argument
     * @param skipEmpty   if true empty strings are not added to the result string
     * @param charSeqsArr the {@link CharSequence} to be joined
     * @return the joined string
     */
    public static String join(String delimiter, boolean skipEmpty, CharSequence... charSeqsArr) {
        if (charSeqsArr.length == 0)
            return "";
        boolean firstItem = true;
        StringBuilder sb = new StringBuilder();
        for (CharSequence charSeq : charSeqsArr)
            if (!skipEmpty || !isNullOrEmpty(charSeq)) {
                if (firstItem)
                    firstItem = false;
                else
                    sb.append(delimiter);
                sb.append(charSeq);
            }
        return sb.toString();
    }

    /**
     * Join an array of objects and append them with the {@code delimiter}.
     *
     * @param delim         the string to append between the elements
     * @param before        the string to append before each element
     * @param after         the string to append after each element
     * @param skipNull   if true null elements are not added to the result string
     * @param objs the objects to be joined
     * @return the joined string
     */
    public static <T> String join(String delim, String before, String after, boolean skipNull, T[] objs) {
        if (objs.length == 0)
            return "";
        boolean firstItem = true;
        StringBuilder sb = new StringBuilder();
        for (T obj : objs)
            if (!skipNull || obj != null) {
                if (firstItem)
                    firstItem = false;
                else
                    sb.append(delim);
                // The delimiter goes outside before and after. With delim ",", before "[" and
                // after "]", the items a and b give "[a],[b]". A null that is not skipped appears
                // as "null".
                sb.append(before).append(obj).append(after);
            }
        return sb.toString();
    }

    /**
     * Join an array of {@code int} and append them with the {@code delimiter}.
     *
     * @param delimiter     the string to append between {@code int} argument
     * @param nums the {@code int} values to be joined
     * @return the joined string
     */
    public static String join(String delimiter, int nums[]) {
        if (nums == null || nums.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;
        for (int num : nums) {
            if (firstItem)
                firstItem = false;
            else
                sb.append(delimiter);
            sb.append(num);
        }
        return sb.toString();
    }

    /**
     * Join an array of {@code Object} and append them with the {@code delimiter}.
     *
     * @param delimiter     the string to append between {@code Object} argument
     * @param skipNull      if true null elements are not added to the result string
     * @param objArr        the {@code Object} to be joined
     * @return the joined string
     */
    public static <T> String join(String delimiter, boolean skipNull, T[] objArr) {
        if (objArr.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        boolean firstItem = true;
        for (T obj : objArr) {
            // Skipped nulls add no delimiter, because firstItem is only cleared by an appended
            // element.
            if (skipNull && obj == null) continue;
            if (firstItem)
                firstItem = false;
            else
                sb.append(delimiter);
            sb.append(obj);
        }
        return sb.toString();
    }
    
    public static boolean containsIgnoreCase(Iterable<String> list, String value) {
    	for(String item : list) {
    		// The reference check matches a null value against a null item. A null item never
    		// matches a non-null value.
    		if(item == value || (item != null && item.equalsIgnoreCase(value)))
    			return true;
    	}
        return false;
    }

    /**
     * Return the size bytes in the max human readable format.<br>
     * For example {@code toHumanReadableBytes(20480)} will return 20 KB
     *
     * @param bytes the bytes to be converted
     * @return the human readable string
     */
    public static String toHumanReadableBytes(double bytes) {
        return toHumanReadableBytes(bytes, -1);
    }

    /**
     * Return the size bytes in the max human readable format.<br>
     * For example {@code toHumanReadableBytes(20480, 1)} will return 20.0 KB
     *
     * @param bytes   the bytes to be converted
     * @param decimal the decimal places
     * @return the human readable string
     */
    public static String toHumanReadableBytes(double bytes, int decimal) {
        // Divides at least once, so the smallest unit is KB. The loop stops once the value is at
        // most 1024. For example, 20480 gives 20 KB, 1536000 gives about 1.46 MB, and exactly
        // 1048576 stays as 1024 KB.
        int unit = 1024;
        String[] prefix = {" KB", " MB", " GB", " TB", " PB", " EB", " ZB", " YB"};
        int exp = 0;
        do {
            bytes = bytes / unit;
            ++exp;
        } while (bytes > unit);
        NumberFormat format = DecimalFormat.getNumberInstance();
        // A negative decimal keeps the locale's default fraction digits.
        if (decimal >= 0) {
            format.setMinimumFractionDigits(decimal);
            format.setMaximumFractionDigits(decimal);
        }

        // Rounds to a whole number with no floor, so anything under 512 bytes shows as 0 KB.
        if (decimal == 0)
            return format.format(Math.round(bytes)) + prefix[exp - 1];
        // Values below 0.1 in the unit are raised to 0.1, so 100 bytes shows as 0.1 KB rather than
        // 0.
        return format.format(Math.max(bytes, 0.1)) + prefix[exp - 1];
    }
}
