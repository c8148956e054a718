/*
 * The two choices after a failed step: revert all changes, or ignore and continue.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.StorableDoc;

public enum FailedAction {
    @StorableDoc("Interrupt the installation process and revert all changes")
    REVERT,
    @StorableDoc("Ignore an continue installation")
    IGNORE
}
