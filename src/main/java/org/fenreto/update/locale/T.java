/*
 * Supplies the updater's English texts as methods on one shared instance, reached as T.T. The
 * texts are constants in code, so each call returns the same wording. The parameterized methods
 * insert a host or an error message unchanged.
 */
package org.fenreto.update.locale;

/**
 * The updater's texts.
 */
public class T {
    /**
     * The field has the class's own name, so callers write T.T.method().
     */
    public static final T T = new T();

    /**
     * For example, host "example.org" gives "...to connect to example.org. Please enter your proxy
     * login."
     */
    public String TranslationProxyDialogAuthRequired(String host) {
        return "The proxy server needs authentication to connect to " + host + ". Please enter your proxy login.";
    }

    public String TranslationProxyDialogNoConnection(String host) {
        return "The updater cannot connect to " + host + ". If you connect to the internet through a proxy server, please enter its settings.";
    }

    /**
     * Title and message for repeated connection failures.
     */
    public String error_last_chance_connection_title() {
        return "No connection";
    }

    public String error_last_chance_connection_message() {
        return "The updater could not connect to the update server several times in a row. Please check your internet connection and your proxy settings.";
    }

    /**
     * UpdateManager and SecondLevelLauncher use this as the title of their exception dialogs.
     */
    public String error_last_chance_title() {
        return "Update error";
    }

    public String error_last_chance_message() {
        return "The updater failed and could not repair itself.";
    }

    public String installframe_frametitle() {
        return "FenreTo Update";
    }

    /**
     * Status text shown while the updater is being validated.
     */
    public String installframe_statusmsg_selfupdate_validating() {
        return "Validating the updater...";
    }

    public String installframe_statusmsg_checking() {
        return "Checking for updates...";
    }

    public String installframe_statusmsg_downloading() {
        return "Downloading updates...";
    }

    public String installframe_statusmsg_installing() {
        return "Installing updates...";
    }

    /**
     * Shown both while the self update is checked and while it is finished.
     */
    public String installframe_statusmsg_selfupdate() {
        return "Updating the updater...";
    }

    public String installframe_statusmsg_uptodate() {
        return "FenreTo is up to date.";
    }

    /**
     * For example, "timeout" gives "Update failed: timeout".
     */
    public String installframe_statusmsg_error(String message) {
        return "Update failed: " + message;
    }

    /**
     * Same wording as installframe_statusmsg_installing, used by the install-on-exit window.
     */
    public String installonexitframe_start() {
        return "Installing updates...";
    }

    public String installonexitframe_title() {
        return "FenreTo Update";
    }

    public String installonexitframe_tray_tt() {
        return "FenreTo installs updates";
    }

    public String installonexitframe_panel_visible() {
        return "Show progress";
    }

    /**
     * The labels of the cancel button and of the close button it turns into once everything is
     * done.
     */
    public String installonexitframe_cancel() {
        return "Cancel";
    }

    public String literally_close() {
        return "Close";
    }
}
