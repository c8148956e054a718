// Replacement of the unavailable utility library: regular expression matches over a text (java.util.regex, MULTILINE).
package org.jalvirix.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
    private final List<String[]> matches = new ArrayList<String[]>();

    /** Finds every match of pattern in text; each match keeps its capture groups (group 1 at index 0). */
    public Regex(final String text, final String pattern) {
        if (text != null) {
            final Matcher m = Pattern.compile(pattern, Pattern.MULTILINE).matcher(text);
            while (m.find()) {
                final String[] groups = new String[m.groupCount()];
                for (int i = 0; i < groups.length; i++) {
                    groups[i] = m.group(i + 1);
                }
                matches.add(groups);
            }
        }
    }

    /** Capture group index + 1 of the first match, null when there is none. */
    public String getMatch(final int index) {
        return matches.isEmpty() || index >= matches.get(0).length ? null : matches.get(0)[index];
    }

    /** Capture group index + 1 of every match, null when there is no match. */
    public String[] getColumn(final int index) {
        if (matches.isEmpty()) {
            return null;
        }
        final String[] ret = new String[matches.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = matches.get(i)[index];
        }
        return ret;
    }

    /** One row per match, holding its capture groups only. */
    public String[][] getMatches() {
        return matches.toArray(new String[0][]);
    }

    public static String[] getLines(final String text) {
        return text == null ? new String[0] : text.split("\r\n|\r|\n");
    }
}
