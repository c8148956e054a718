package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.txtresource.LocaleMap;

/**
 * Gives the localized message to show the user for a failure, or null.
 */
public interface ErrorMessageProvider {
    public LocaleMap getErrorMessage();
}
