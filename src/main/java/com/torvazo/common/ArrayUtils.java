package com.torvazo.common;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtils {
    /**
     * Copies the specified range of the specified array into a new array. The initial index of the range (from) must lie between zero and original.length, inclusive. The value at original[from] is placed into
     * the initial element of the copy (unless from == original.length or from == to). Values from subsequent elements in the original array are placed into subsequent elements in the copy. The final index of the
     * range (to), which must be greater than or equal to from, may be greater than original.length, in which case (byte)0 is placed in all elements of the copy whose index is greater than or equal to
     * original.length - from. The length of the returned array will be to - from.
     *
     * @param original
     *            the array from which a range is to be copied
     * @param from
     *            the initial index of the range to be copied, inclusive
     * @param to
     *            the final index of the range to be copied, exclusive. (This index may lie outside the array.)
     * @return a new array containing the specified range from the original array, truncated or padded with zeros to obtain the required length
     * @throws ArrayIndexOutOfBoundsException
     *             if from < 0 or from > original.length
     * @throws IllegalArgumentException
     *             if from > to
     */
    public static byte[] copyOfRange(byte[] original, int from, int to) {
        // Example: original of length 3, from 1, to 5. The copy has length 4 and gets min(2, 4) =
        // 2 bytes; the last two stay 0.
        int newLength = to - from;
        if (newLength < 0) throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        // If from > original.length, the count is negative and System.arraycopy throws.
        System.arraycopy(original, from, copy, 0, Math.min(original.length - from, newLength));
        return copy;
    }

    /**
     * Create a list with the elements of the array {@code a} from the position {@code b} to top excluded postion {@code t}
     *
     * @param a
     * @param b
     * @param t
     * @return
     */
    public static <T> List<T> toList(T[] a, int b, int t) {
        // There is no bounds check, so indexes outside a throw. b >= t gives an empty list.
        List<T> l = new ArrayList<T>();
        for (int i = b; i < t; i++) {
            l.add(a[i]);
        }
        return l;
    }

    /**
     * Create a list with the elements of the array {@code a}
     *
     * @param a
     * @return
     */
    public static <T> List<T> toList(T... a) {
        // Varargs: a call with no arguments returns an empty list.
        return toList(a, 0, a.length);
    }

    /**
     * Returns null when value is empty or not wrapped in brackets. "." does not match a line
     * break, so multi-line content also gives null. "[]" gives one empty element, and split drops
     * trailing empty entries: "[a,,]" gives ["a"].
     */
    public static String[] parseStringArray(String value, boolean trim) {
        String[] lb = null;

        if (!StorageUtils.isNullOrEmpty(value)) {
            value = value.trim();
            if (value.matches("\\[.*\\]")) {
                value = value.substring(1, value.length() - 1);
                lb = value.split(",");

                if (trim) {
                    for (int i = 0; i < lb.length; i++) {
                        lb[i] = lb[i].trim();
                    }
                }
            }
        }

        return lb;
    }

    public static String[] parseStringArray(String value) {
        return parseStringArray(value, false);
    }

    /**
     * Entries that do not parse, including out-of-range ones such as "200", become defVal. "[]"
     * gives one defVal.
     */
    public static byte[] parseByteArray(String value, byte defVal) {
        byte[] lb = null;

        String[] bytesString = parseStringArray(value);

        if (bytesString == null) {
            lb = null;
        } else {
            lb = new byte[bytesString.length];

            for (int i = 0; i < bytesString.length; i++) {
                try {
                    lb[i] = Byte.parseByte(bytesString[i].trim());
                } catch (NumberFormatException e) {
                    lb[i] = defVal;
                }
            }
        }

        return lb;
    }

}
