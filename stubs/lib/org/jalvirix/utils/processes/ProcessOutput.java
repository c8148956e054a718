// Replacement of the unavailable utility library: what a finished process gave back.
package org.jalvirix.utils.processes;

import java.nio.charset.Charset;

public class ProcessOutput {
    private final int    exitCode;
    private final byte[] stdOut;
    private final byte[] errOut;

    public ProcessOutput(final int exitCode, final byte[] stdOut, final byte[] errOut) {
        this.exitCode = exitCode;
        this.stdOut = stdOut;
        this.errOut = errOut;
    }

    public int getExitCode() {
        return exitCode;
    }

    /** Standard output in the platform's charset. */
    public String getStdOutString() {
        return new String(stdOut, Charset.defaultCharset());
    }

    @Override
    public String toString() {
        return "ExitCode: " + exitCode + "\r\n" + getStdOutString() + new String(errOut, Charset.defaultCharset());
    }
}
