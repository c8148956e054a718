package org.jalvirix.updatesys.service;

/**
 * Get's thrown when we did not received an exit code from Connect Service, but a command was executed
 * 
 *
 */
public class ServiceUnexpectednoExitCodeException extends ServiceExecutionExeption {
    public final int    responseCode;
    public final String consoleOut;

    public ServiceUnexpectednoExitCodeException(int responseCode, String error) {
        super("No ExitCode returned from Connect service");
        this.responseCode = responseCode;
        // The error argument is kept as consoleOut; responseCode is stored as given.
        this.consoleOut = error;
    }
}
