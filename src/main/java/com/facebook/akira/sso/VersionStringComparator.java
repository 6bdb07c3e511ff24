/*
 * Orders two version strings: it splits them on dots and compares matching parts in turn. Each
 * part is scanned as repeated runs of digits followed by non-digits. The numbers are compared
 * first, then the suffixes, and the first difference decides the result. Missing parts and
 * unparsable numbers count as empty or zero, so "1.0" equals "1".
 */
package com.facebook.akira.sso;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares dotted version strings like "60.0.0.16.76" part by part, numbers first.
 */
public class VersionStringComparator implements Comparator<String> {

    /**
     * The pattern can match an empty string, so each part produces a trailing empty match. Trace
     * "1.0" against "1": in the second part, "0" gives 0 and "" gives 0, so the two are equal.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("(\\d*)(\\D*)");

    public int compare(String v1, String v2)
    {
        int order = 0;

        String[] v1Subs = v1.trim().split("\\.");
        String[] v2Subs = v2.trim().split("\\.");

        // The loop stops at the first non-zero order. A part missing from the shorter string
        // compares as an empty string.
        for(int subIdx = 0, subCount = Math.max(v1Subs.length, v2Subs.length);
            order == 0 && subIdx < subCount; ++subIdx) {
            String v1Sub = "";
            if (subIdx < v1Subs.length) {
                v1Sub = v1Subs[subIdx];
            }

            String v2Sub = "";
            if (subIdx < v2Subs.length) {
                v2Sub = v2Subs[subIdx];
            }

            Matcher m1 = VERSION_PATTERN.matcher(v1Sub);
            Matcher m2 = VERSION_PATTERN.matcher(v2Sub);

            while (true) {
                boolean m1Validate = m1.find();
                boolean m2Validate = m2.find();

                if (!m1Validate && !m2Validate) {
                    break;
                }

                int v1CompNum = 0;
                if (m1Validate) {
                    // An empty digit run, or a number too large for an int, parses as 0.
                    v1CompNum = parseInt(m1.group(1), 0);
                }

                int v2CompNum = 0;
                if (m2Validate) {
                    v2CompNum = parseInt(m2.group(1), 0);
                }

                order = compareElements(v1CompNum, v2CompNum);

                if (order == 0) {
                    String v1CompString = "";
                    if (m1Validate) {
                        v1CompString = m1.group(2);
                    }

                    String v2CompString = "";
                    if (m2Validate) {
                        v2CompString = m2.group(2);
                    }

                    // A part with no suffix sorts after one with a suffix. In "1.2a" against
                    // "1.2", the numbers 2 and 2 tie, then "a" against "" gives -1, so "1.2" is
                    // newer.
                    if (v1CompString.length() == 0 && v2CompString.length() > 0) {
                        order = 1;
                    } else if (v2CompString.length() == 0 && v1CompString.length() > 0) {
                        order = -1;
                    }

                    if (order == 0) {
                        // When both suffixes are present, they are compared in plain lexicographic
                        // order.
                        order = v1CompString.compareTo(v2CompString);
                    }
                }

                if (order != 0) {
                    break;
                }
            }
        }

        return order;
    }

    int compareElements(int left, int right) {
        return (left < right) ? -1 : ((left > right) ? 1 : 0);
    }

    int parseInt(String string, int defVal) {
        try {
            return Integer.parseInt(string);
        } catch (NumberFormatException e) {
            return defVal;
        }
    }
}
