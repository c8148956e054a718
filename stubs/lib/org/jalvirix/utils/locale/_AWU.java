// Replacement of the unavailable utility library: the library's own user interface texts (English).
package org.jalvirix.utils.locale;

public class _AWU {
    public static class AWUTranslation {
        public String proxydialog_title() {
            return "Proxy Settings";
        }

        public String DIALOG_MESSAGE_TITLE() {
            return "Message";
        }
    }

    public static final AWUTranslation T = new AWUTranslation();
}
