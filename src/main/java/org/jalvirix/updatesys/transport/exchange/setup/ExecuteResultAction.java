package org.jalvirix.updatesys.transport.exchange.setup;

/**
 * What the installation does when an execution result (or a failed precondition) matches.
 */
public enum ExecuteResultAction {
    /** go on with the installation */
    CONTINUE,
    /** stop the installation and undo its changes */
    REVERT
}
