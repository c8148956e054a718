/*
 * Comparison operators applied to a long against bounds, to a string against a pattern, or to a
 * string against a list of patterns. Each overload handles only some of the constants. Any
 * constant it does not handle reaches the default branch, which returns false for the long and
 * String forms but true for the list form. The regex constants compile their pattern on every
 * call.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.List;
import java.util.regex.Pattern;

import org.jalvirix.utils.StringUtils;

public enum CONDITION {
    BETWEEN,

    BETWEENEQ,

    NOTBETWEEN,

    NOTBETWEENEQ,

    GREATER,

    GREATEREQ,

    LESS,

    LESSEQ,

    NEQ,

    EQ,

    CONTAINS,

    CONTAINSNOT,

    MATCHES,

    MATCHESNOT,
    FINDS,
    FINDSNOT;

    /**
     * The range forms use x as the lower bound and y as the upper; all other forms use only x. For
     * example, BETWEEN with value 5, x 5 and y 10 gives false because the bounds are excluded.
     */
    public boolean matches(final long value, final long x, final long y) {
        switch (this) {
        case BETWEEN:
            return value > x && value < y;

        case BETWEENEQ:
            // The same value 5 with x 5 and y 10 gives true here, because equality with either
            // bound is accepted.
            return value > x && value < y || value == x || value == y;

        case NOTBETWEEN:
            // Bounds are excluded: value 5 with x 5 and y 10 gives false, since 5 < 5 and 5 > 10
            // are both false.
            return value < x || value > y;

        case NOTBETWEENEQ:
            return (value < x || value > y) && value != x && value != y;

        case GREATER:
            return value > x;
        case GREATEREQ:
            return value >= x;

        case EQ:
            return value == x;

        case LESS:
            return value < x;

        case LESSEQ:
            return value <= x;
        case NEQ:
            return value != x;
        // CONTAINS, MATCHES, FINDS and their negations are not handled for longs and return false.
        default:
            return false;

        }

    }

    /**
     * EQ and NEQ treat two nulls as equal. CONTAINS, the regex constants and their negations
     * return false whenever an argument they need is null, and the regex ones also return false
     * when the matcher is empty, so a negated constant is not simply the opposite of its positive
     * form.
     */
    public boolean matches(final String value, final String matcher) {
        switch (this) {
        case EQ:
            if (value == null && matcher == null) {
                return true;
            } else if (value == null && matcher != null) {
                return false;
            } else if (value != null && matcher == null) {
                return false;
            }
            return value.equals(matcher);
        case NEQ:
            if (value == null && matcher == null) {
                return false;
            } else if (value != null && matcher == null) {
                return true;
            } else if (value == null && matcher != null) {
                return true;
            }
            return !value.equals(matcher);

        case CONTAINSNOT:
            if (value != null) {
                if (matcher != null) {
                    if (!value.contains(matcher)) {
                        return true;
                    }
                }
            }
            return false;
        case CONTAINS:
            if (value != null) {
                if (matcher != null) {
                    if (value.contains(matcher)) {
                        return true;
                    }
                }
            }
            return false;
        case MATCHES:
            if (value != null && StringUtils.isNotEmpty(matcher)) {
                // MATCHES needs the whole value to fit the pattern, while FINDS needs only a
                // substring: "a.c" finds in "xabcx" but does not match it.
                if (Pattern.compile(matcher).matcher(value).matches()) {
                    return true;
                }
            }
            return false;
        case MATCHESNOT:
            if (value != null && StringUtils.isNotEmpty(matcher)) {
                if (!Pattern.compile(matcher).matcher(value).matches()) {
                    return true;
                }
            }
            return false;

        case FINDS:
            if (value != null && StringUtils.isNotEmpty(matcher)) {
                if (Pattern.compile(matcher).matcher(value).find()) {
                    return true;
                }
            }
            return false;
        case FINDSNOT:
            if (value != null && StringUtils.isNotEmpty(matcher)) {
                if (!Pattern.compile(matcher).matcher(value).find()) {
                    return true;
                }
            }
            return false;

        default:
            return false;

        }

    }

    /**
     * The list comes first here, unlike the String form. EQ and NEQ need a list with exactly one
     * element: EQ with ["a"] and "a" is true, but with ["a","b"] both EQ and NEQ give false.
     */
    public boolean matches(final List<String> matcher, final String value) {
        if (matcher == null) {
            return false;
        }
        switch (this) {
        case EQ:
            return matcher.size() == 1 && matcher.contains(value);
        case NEQ:
            return matcher.size() == 1 && !matcher.contains(value);

        case CONTAINSNOT:
            return !matcher.contains(value);

        case CONTAINS:
            return matcher.contains(value);

        // Returns true as soon as any non-empty pattern in the list fits the value; empty or null
        // entries are skipped.
        case MATCHES:
            for (final String r : matcher) {

                if (StringUtils.isNotEmpty(r)) {
                    if (Pattern.compile(r).matcher(value).matches()) {
                        return true;
                    }
                }

            }
            return false;
        case MATCHESNOT:

            // True as soon as any one pattern fails to match, not only when all of them fail:
            // ["a","b"] with value "a" gives true because "b" does not match.
            for (final String r : matcher) {

                if (StringUtils.isNotEmpty(r)) {
                    if (!Pattern.compile(r).matcher(value).matches()) {
                        return true;
                    }
                }

            }
            return false;

        case FINDS:
            for (final String r : matcher) {

                if (StringUtils.isNotEmpty(r)) {
                    if (Pattern.compile(r).matcher(value).find()) {
                        return true;
                    }
                }

            }
            return false;
        case FINDSNOT:

            for (final String r : matcher) {

                if (StringUtils.isNotEmpty(r)) {
                    if (!Pattern.compile(r).matcher(value).find()) {
                        return true;
                    }
                }

            }
            return false;
        // Range and comparison constants are not handled for lists; they return true here, unlike
        // the default branches of the other overloads.
        default:
            return true;

        }

    }
}
