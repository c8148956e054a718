/*
 * Checked base exception for failed service executions, carrying only a message.
 */
package org.jalvirix.updatesys.service;

@SuppressWarnings("serial")
public class ServiceExecutionExeption extends Exception {
    public ServiceExecutionExeption(String error) {
        super(error);
    }
}
