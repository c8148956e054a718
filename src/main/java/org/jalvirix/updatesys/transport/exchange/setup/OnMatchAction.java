package org.jalvirix.updatesys.transport.exchange.setup;

/**
 * What the installer does with a path that a DoNotTouchPathEntry matches.
 */
public enum OnMatchAction {
    /** leave the path as it is */
    SKIP
}
