// Replacement of the unavailable utility library: a text in several languages (language code -> text), stored as a JSON object.
package org.jalvirix.txtresource;

import java.util.HashMap;

public class LocaleMap extends HashMap<String, String> {
    private static final String DEFAULT_LANGUAGE = "en";

    public LocaleMap() {
    }

    /** A map holding text as the default (English) text. */
    public LocaleMap(final String text) {
        put(DEFAULT_LANGUAGE, text);
    }

    /** The text in the desired language, else the English one, else any, else null. */
    public String resolve() {
        final String ret = get(TranslationFactory.getDesiredLanguage());
        if (ret != null) {
            return ret;
        }
        return containsKey(DEFAULT_LANGUAGE) || isEmpty() ? get(DEFAULT_LANGUAGE) : values().iterator().next();
    }
}
