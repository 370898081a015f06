/*
 * Adds path, package-list and number checks on top of the inherited commons-lang3 helpers, built
 * from those helpers rather than new parsing.
 */
package shared.text.base.util;

import org.apache.commons.lang3.ArrayUtils;

/**
 * commons-lang3 StringUtils plus the app's own text checks. All are null-safe.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    /** True when the path, without leading and trailing '/', is the given name. */
    public static boolean isPathEqual(String path, String name) {
        // strip removes every leading and trailing slash, so "/apps/" and "//apps" both match
        // "apps"; a null path strips to null and matches only a null name.
        return equals(strip(path, "/"), name);
    }

    /** True when the package is one of the comma-separated allowed packages. */
    public static boolean isPackageAllowed(String allowedPackages, String packageName) {
        return listContains(allowedPackages, packageName);
    }

    /**
     * equalsSafe, isEqual and equalsText all return the inherited equals: true for two nulls or
     * the same characters, false when only one is null.
     */
    public static boolean equalsSafe(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean isEqual(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    public static boolean equalsText(CharSequence a, CharSequence b) {
        return equals(a, b);
    }

    /** True when the text parses as a long. */
    public static boolean isLong(String text) {
        // No trimming, so " 12" and "1.0" are false; a null text makes parseLong throw
        // NumberFormatException, so it is false too.
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A package name taken from a list, without surrounding whitespace. */
    public static String normalizePackage(String packageName) {
        return trim(packageName);
    }

    /** True when the item is one of the comma-separated entries (each trimmed) of the list. */
    public static boolean listContains(String list, String item) {
        // split drops empty entries, so "a,,b" gives [a, b]; stripAll trims each entry but the
        // item is not trimmed, so " b" never matches. A null list gives false.
        return ArrayUtils.contains(stripAll(split(list, ",")), item);
    }
}
