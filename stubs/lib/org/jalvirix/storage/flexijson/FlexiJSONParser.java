// Replacement of the unavailable utility library: JSON parser that can accept comments and trailing commas.
package org.jalvirix.storage.flexijson;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.jalvirix.storage.StorableObjectMapper;

import com.fasterxml.jackson.core.json.JsonReadFeature;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectReader;

public class FlexiJSONParser {
    /** Deviations from strict JSON that the parser can be told to accept. */
    public static enum ParsingError {
        COMMENT(JsonReadFeature.ALLOW_JAVA_COMMENTS),
        TRAILING_COMMA(JsonReadFeature.ALLOW_TRAILING_COMMA);

        private final JsonReadFeature feature;

        private ParsingError(final JsonReadFeature feature) {
            this.feature = feature;
        }
    }

    /** The deviations that cannot change a value: comments and trailing commas. */
    public static final Set<ParsingError> IGNORE_LIST_ENSURE_CORRECT_VALUES = Collections.unmodifiableSet(EnumSet.of(ParsingError.COMMENT, ParsingError.TRAILING_COMMA));

    private final InputStream             in;
    private Set<ParsingError>             ignoreIssues                      = EnumSet.noneOf(ParsingError.class);

    public FlexiJSONParser(final InputStream in) {
        this.in = in;
    }

    public void setIgnoreIssues(final Set<ParsingError> ignoreIssues) {
        this.ignoreIssues = ignoreIssues;
    }

    /** Reads and closes the stream. */
    public FlexiJSonNode parse() throws IOException {
        ObjectReader reader = StorableObjectMapper.INSTANCE.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);
        for (final ParsingError issue : this.ignoreIssues) {
            reader = reader.with(issue.feature);
        }
        try (InputStream is = this.in) {
            return new FlexiJSonNode(reader.readTree(is));
        }
    }
}
