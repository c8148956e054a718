package org.fenreto.updatev2;

import org.jalvirix.shutdown.ShutdownRequest;

/**
 * Asks to end the updater's process.
 */
public class SmartRlyExitRequest extends ShutdownRequest {
}
