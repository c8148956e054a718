/*
 * Immutable pair of a process exit code and its console output, exposed as public final fields.
 */
package org.jalvirix.updatesys.transport.exchange;

public class ExecuteResult {

    /**
     * @param exitCode
     * @param consoleOut
     */
    public ExecuteResult(final long exitCode, final String consoleOut) {
        this.exitCode = exitCode;
        this.consoleOut = consoleOut;
    }

    public final long   exitCode;
    public final String consoleOut;

}
