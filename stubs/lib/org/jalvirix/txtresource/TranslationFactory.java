// Replacement of the unavailable utility library: the language the user wants texts in.
package org.jalvirix.txtresource;

import java.util.Locale;

public class TranslationFactory {
    /** The language code of the default locale, e.g. "en". */
    public static String getDesiredLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
