package org.jalvirix.updatesys.client;

/**
 * Hints regarding transported jsonhandlers.
 * 
 *
 */
public enum JSonHandlerHint {
    ENSURE_CORRECT_VALUES
}
