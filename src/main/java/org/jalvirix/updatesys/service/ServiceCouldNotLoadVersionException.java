/*
 * Signals that no positive service version could be loaded before execution.
 */
package org.jalvirix.updatesys.service;

public class ServiceCouldNotLoadVersionException extends ServiceExecutionExeption {
    public ServiceCouldNotLoadVersionException() {
        super("Could not ping Version");
    }
}
