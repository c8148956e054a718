package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.txtresource.LocaleMap;

/**
 * Gives the localized name of the step or module a failure belongs to, or null.
 */
public interface ModuleNameProvider {
    public LocaleMap getModuleName();
}
