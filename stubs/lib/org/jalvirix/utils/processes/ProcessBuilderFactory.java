// Replacement of the unavailable utility library: runs a command and collects its output.
package org.jalvirix.utils.processes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ProcessBuilderFactory {
    /** Runs the command, waits for its end and returns exit code and output (standard error is read alongside). */
    public static ProcessOutput runCommand(final String... command) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(command).start();
        process.getOutputStream().close();
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        final Thread errReader = new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = process.getErrorStream()) {
                    in.transferTo(err);
                } catch (final IOException e) {
                    // the process went away
                }
            }
        }, "ProcessErrorReader");
        errReader.start();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(out);
            final int exitCode = process.waitFor();
            errReader.join();
            return new ProcessOutput(exitCode, out.toByteArray(), err.toByteArray());
        } finally {
            if (process.isAlive()) {
                process.destroy();
            }
        }
    }
}
