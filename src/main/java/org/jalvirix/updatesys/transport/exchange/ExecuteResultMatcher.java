package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.txtresource.LocaleMap;

/**
 * Process outcome that ExecuteResultMapping queries are written against. Field names act as query
 * keys, so renaming a field changes what existing queries refer to.
 */
public class ExecuteResultMatcher implements Storable {
    /**
     * Set together with stacktrace when running the process ends in an exception, which is also
     * the case where exitcode can be null.
     */
    @StorableDoc("Exception class name")
    private String    exceptionClass;
    /**
     * Holds the text captured by Exec.errorPattern, kept as a LocaleMap rather than a plain
     * String.
     */
    @StorableDoc("See Exec.errorPattern")
    private LocaleMap lastErrorMessageFromProcess;

    /**
     * Holds the text captured by Exec.messagePattern, in the same LocaleMap form as the error
     * message.
     */
    @StorableDoc("See Exec.messagePattern")
    private LocaleMap lastStatusMessageFromProcess;

    /**
     * Boxed Long rather than long, so a missing exit code can be represented as null instead of 0.
     */
    @StorableDoc("The exitcode of the process, or null, if there is no exitcode")
    private Long      exitcode;

    /**
     * Standard and error output are combined into this one string.
     */
    @StorableDoc("Console std and err out of the process")
    private String    console;

    @StorableDoc("The exception stacktrace if the process results in an exception")
    private String    stacktrace;

    /**
     * @return the lastErrorMessageFromProcess
     */
    public LocaleMap getLastErrorMessageFromProcess() {
        return lastErrorMessageFromProcess;
    }

    /**
     * @param lastErrorMessageFromProcess
     *            the lastErrorMessageFromProcess to set
     */
    public void setLastErrorMessageFromProcess(final LocaleMap lastErrorMessageFromProcess) {
        this.lastErrorMessageFromProcess = lastErrorMessageFromProcess;
    }

    /**
     * @return the lastStatusMessageFromProcess
     */
    public LocaleMap getLastStatusMessageFromProcess() {
        return lastStatusMessageFromProcess;
    }

    /**
     * @param lastStatusMessageFromProcess
     *            the lastStatusMessageFromProcess to set
     */
    public void setLastStatusMessageFromProcess(final LocaleMap lastStatusMessageFromProcess) {
        this.lastStatusMessageFromProcess = lastStatusMessageFromProcess;
    }

    /**
     * @return the exceptionClass
     */
    public String getExceptionClass() {
        return exceptionClass;
    }

    /**
     * @param exceptionClass
     *            the exceptionClass to set
     */
    public void setExceptionClass(final String exceptionClass) {
        this.exceptionClass = exceptionClass;
    }

    /**
     * @return the exitcode
     */
    public Long getExitcode() {
        return exitcode;
    }

    /**
     * @param exitcode
     *            the exitcode to set
     */
    public void setExitcode(final Long exitcode) {
        this.exitcode = exitcode;
    }

    /**
     * @return the console
     */
    public String getConsole() {
        return console;
    }

    /**
     * @param console
     *            the console to set
     */
    public void setConsole(final String console) {
        this.console = console;
    }

    /**
     * @return the stacktrace
     */
    public String getStacktrace() {
        return stacktrace;
    }

    /**
     * @param stacktrace
     *            the stacktrace to set
     */
    public void setStacktrace(final String stacktrace) {
        this.stacktrace = stacktrace;
    }

}
