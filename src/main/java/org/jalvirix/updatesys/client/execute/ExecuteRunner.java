/*
 * Carries one Exec from its preconditions to a final outcome: run checks the conditions,
 * substitutes placeholders into the arguments and working directory, and start tries the elevation
 * modes. Console or service lines flow through parseLine into one ExecuteResultMatcher per run,
 * and the result mappings are then queried against it in order. The placeholder map and the
 * default working directory are built once in the constructor and reused by every run.
 */
package org.jalvirix.updatesys.client.execute;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.service.ConnectServiceExecutionException;
import org.jalvirix.updatesys.client.service.ConnectServiceMissingException;
import org.jalvirix.updatesys.service.ServiceExecuter;
import org.jalvirix.updatesys.service.ServiceExecutionExeption;
import org.jalvirix.updatesys.service.ServiceInstallation;
import org.jalvirix.updatesys.service.ServiceUtils;
import org.jalvirix.updatesys.transport.exchange.ElevationMode;
import org.jalvirix.updatesys.transport.exchange.Exec;
import org.jalvirix.updatesys.transport.exchange.ExecuteConditionMatcher;
import org.jalvirix.updatesys.transport.exchange.ExecuteResult;
import org.jalvirix.updatesys.transport.exchange.ExecuteResultMapping;
import org.jalvirix.updatesys.transport.exchange.ExecuteResultMatcher;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.jalvirix.updatesys.transport.exchange.setup.PreCondition;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.os.CrossSystem;

/**
 * Runs Execs (of client options and of the uninstall info). An Exec whose conditions do not all
 * hold against ExecuteConditionMatcher is skipped, or fails when that condition's failAction is
 * REVERT. The %replacers% of cmd and workingDirectory are replaced, and their dynamic .% paths
 * resolved. The elevation modes are tried in order until one starts the command: NONE runs it
 * here, CONNECT_SERVICE hands the package (cmd[0]) to the running connect service, ADMIN cannot
 * elevate and fails. The outcome (exit code and console, or the exception) picks the first result
 * mapping whose query matches; REVERT fails. Without a match the installation goes on, unless the
 * command could not run at all. A timeout always fails. Failures are InstallExceptions with the
 * action REVERT.
 */
public class ExecuteRunner {
    private final UpdateClient            client;
    private final File                    defaultWorkingDirectory;
    /**
     * Placeholder to value, filled only in the constructor and read by resolve.
     */
    private final HashMap<String, String> replacers = new HashMap<String, String>();

    /**
     * @param file
     *            the file that client options belong to (%filepath%, %fileparentpath%; its parent
     *            is the default working directory), or null: the client's working directory is
     */
    public ExecuteRunner(UpdateClient client, File file) {
        this.client = client;
        // Without a file, the client's working directory is the default and the file placeholders
        // stay unset, so they remain as literal text.
        this.defaultWorkingDirectory = file == null ? client.getWorkingDirectory() : file.getParentFile();
        if (file != null) {
            replacers.put("%filepath%", file.getAbsolutePath());
            replacers.put("%fileparentpath%", file.getParentFile().getAbsolutePath());
        }
        final File connect = Application.isJared(UpdateClient.class) ? Application.getJarFile(UpdateClient.class) : new File(Application.getHome());
        replacers.put("%connectpath%", connect.getAbsolutePath());
        replacers.put("%javabinary%", CrossSystem.getJavaBinary());
        replacers.put("%jre%", CrossSystem.getJavaBinary());
        // Only Windows gets a separate javaw.exe under java.home; elsewhere %jre_w% equals %jre%.
        replacers.put("%jre_w%", CrossSystem.isWindows() ? new File(System.getProperty("java.home"), "bin/javaw.exe").getAbsolutePath() : CrossSystem.getJavaBinary());
        replacers.put("%selftest%", String.valueOf(client.isSelfTestProcess()));
    }

    public void run(final Exec exec) throws InstallException, InterruptedException {
        if (!conditionsHold(exec)) {
            return;
        }
        // Resolved into a new array, leaving the Exec's cmd unchanged; arguments are not paths, so
        // only .% prefixes are converted.
        final String[] cmd = new String[exec.getCmd().length];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = resolve(exec.getCmd()[i], false);
        }
        // A given working directory is always resolved in path mode.
        final File dir = exec.getWorkingDirectory() == null ? defaultWorkingDirectory : new File(resolve(exec.getWorkingDirectory(), true));
        final ExecuteResultMatcher result = new ExecuteResultMatcher();
        InstallException error = null;
        try {
            final ExecuteResult done = start(exec, cmd, dir, result);
            result.setExitcode(done.exitCode);
            result.setConsole(done.consoleOut);
        } catch (ExecuteTimedOutException e) {
            throw failure(e, null, exec);
        } catch (InstallException e) {
            error = e;
            result.setExceptionClass(e.getClass().getName());
            result.setStacktrace(Exceptions.getStackTrace(e));
        }
        client.getLogger().info(Arrays.toString(cmd) + " ended: exit code " + result.getExitcode() + ", exception " + result.getExceptionClass());
        if (exec.getResultMapping() != null) {
            for (final ExecuteResultMapping mapping : exec.getResultMapping()) {
                // Null queries are ignored; the first matching mapping decides.
                if (mapping.getQuery() != null && mapping.getQuery().matches(result)) {
                    if (mapping.getAction() == ExecuteResultAction.REVERT) {
                        // The mapping's message wins, else the last line the error pattern found,
                        // which may be null.
                        final LocaleMap message = mapping.getMessage() != null ? mapping.getMessage() : result.getLastErrorMessageFromProcess();
                        // A start failure is reported as is, else a new exception naming the exit
                        // code, e.g. '[setup.exe] ended with exit code 3'.
                        throw failure(error != null ? error : new InstallException(client, Arrays.toString(cmd) + " ended with exit code " + result.getExitcode()), message, exec);
                    }
                    // Any other action accepts the outcome, even for a command that could not
                    // start.
                    return;
                }
            }
        }
        // With no match a nonzero exit code still passes; only a start failure reaches this throw.
        if (error != null) {
            throw failure(error, result.getLastErrorMessageFromProcess(), exec);
        }
    }

    private InstallException failure(InstallException e, LocaleMap message, Exec exec) {
        // Every InstallException leaving run passes through here, so it carries the Exec's name
        // and REVERT.
        return InstallException.wrap(client, e, message, exec.getName(), ExecuteResultAction.REVERT);
    }

    private boolean conditionsHold(Exec exec) throws InstallException {
        if (exec.getConditions() != null) {
            final ExecuteConditionMatcher matcher = new ExecuteConditionMatcher();
            for (final PreCondition condition : exec.getConditions()) {
                // Conditions with a null query are ignored; the first failing one decides: REVERT
                // throws, and any other fail action skips the whole Exec.
                if (condition.getQuery() != null && !condition.getQuery().matches(matcher)) {
                    final String text = "Condition " + JSonStorage.serializeToJson(condition.getQuery()) + " does not hold for " + Arrays.toString(exec.getCmd());
                    if (condition.getFailAction() == ExecuteResultAction.REVERT) {
                        throw failure(new InstallException(client, text), null, exec);
                    }
                    client.getLogger().info(text + ": skipped");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @param path
     *            the value is a path: relative ones are resolved against the client's working
     *            directory; else only dynamic .% paths are resolved
     */
    private String resolve(String value, boolean path) throws InstallException {
        // E.g. '%fileparentpath%/run.sh' becomes the file's parent path followed by /run.sh.
        for (final Map.Entry<String, String> e : replacers.entrySet()) {
            value = value.replace(e.getKey(), e.getValue());
        }
        // A .% prefix is converted in either mode; in path mode an absolute value such as /tmp/x
        // is returned after substitution only.
        if (value.startsWith(".%") || path && !new File(value).isAbsolute()) {
            return client.convertRelPath(value).getAbsolutePath();
        }
        return value;
    }

    private ExecuteResult start(Exec exec, String[] cmd, File dir, ExecuteResultMatcher result) throws InstallException, InterruptedException {
        InstallException error = null;
        // The first mode that returns wins; e.g. CONNECT_SERVICE then NONE runs the command
        // locally when no connect service is running.
        for (final ElevationMode mode : exec.getElevation()) {
            try {
                switch (mode) {
                case CONNECT_SERVICE:
                    return runViaConnectService(exec, cmd, result);
                case ADMIN:
                    throw new ExecuteAdminElevationFailedException(client, exec);
                default:
                    return runProcess(exec, cmd, dir, result);
                }
            } catch (ExecuteTimedOutException e) {
                throw e;
            } catch (InstallException e) {
                client.getLogger().info(Arrays.toString(cmd) + " could not start in mode " + mode + ": " + e);
                error = e;
            }
        }
        // When every mode failed, only the last failure is thrown; earlier ones are only logged.
        throw error;
    }

    private ExecuteResult runProcess(final Exec exec, String[] cmd, File dir, final ExecuteResultMatcher result) throws InstallException, InterruptedException {
        final Process process;
        try {
            // stderr is merged into stdout so a single reader sees all output.
            process = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        } catch (IOException e) {
            throw new InstallException(client, e);
        }
        try {
            final StringBuilder console = new StringBuilder();
            // Output is drained on its own thread so the process cannot stall on a full pipe while
            // this thread waits.
            final Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                        try {
                            for (String line; (line = in.readLine()) != null;) {
                                console.append(console.length() > 0 ? "\r\n" : "").append(line);
                                parseLine(exec, line, result);
                            }
                        } finally {
                            in.close();
                        }
                    } catch (IOException e) {
                        client.getLogger().log(e);
                    }
                }
            }, "Exec " + cmd[0]);
            reader.setDaemon(true);
            reader.start();
            // A timeout of zero or less waits without limit; e.g. 60000 waits one minute, then
            // throws, and the finally block kills the process.
            if (exec.getTimeout() > 0 && !process.waitFor(exec.getTimeout(), TimeUnit.MILLISECONDS)) {
                throw new ExecuteTimedOutException(client, exec);
            }
            // The process has ended, so this returns at once; join then waits for the reader to
            // finish, so the console string is complete.
            final int exitCode = process.waitFor();
            reader.join();
            return new ExecuteResult(exitCode, console.toString());
        } finally {
            // Runs on success too: leftover child processes are killed, then the process itself.
            for (final Iterator<ProcessHandle> it = process.descendants().iterator(); it.hasNext();) {
                it.next().destroyForcibly();
            }
            process.destroyForcibly();
        }
    }

    private ExecuteResult runViaConnectService(final Exec exec, String[] cmd, final ExecuteResultMatcher result) throws InstallException, InterruptedException {
        // Without a running service this mode fails and start tries the next one.
        final ServiceInstallation service = ServiceUtils.getRunningServiceInstallation();
        if (service == null) {
            throw new ConnectServiceMissingException(client, null, null, exec.getName(), null);
        }
        // Service response lines go through the same parseLine, so the patterns work in both
        // modes.
        final ServiceExecuter executer = new ServiceExecuter(service) {
            @Override
            protected void parseResponseLine(String line) {
                parseLine(exec, line, result);
            }
        };
        if (exec.getTimeout() > 0) {
            // Capped because the HTTP read timeout takes an int.
            executer.setHttpReadTimeout((int) Math.min(Integer.MAX_VALUE, exec.getTimeout()));
        }
        try {
            // Only cmd[0] is sent, as the package file; further arguments are not passed in this
            // mode.
            return executer.execute(new File(cmd[0]));
        } catch (SocketTimeoutException e) {
            // A read timeout counts as an Exec timeout, which start rethrows instead of trying
            // another mode.
            throw new ExecuteTimedOutException(client, exec);
        } catch (ServiceExecutionExeption e) {
            // as a Throwable, or InstallException.wrap(.., Exception, ..) is the closer match
            throw ConnectServiceExecutionException.wrap(client, (Throwable) e, null, exec.getName(), null);
        } catch (IOException e) {
            throw ConnectServiceExecutionException.wrap(client, (Throwable) e, null, exec.getName(), null);
        }
    }

    /**
     * Keeps what the error and message patterns find in a console line.
     */
    private void parseLine(Exec exec, String line, ExecuteResultMatcher result) {
        client.getLogger().info("process> " + line);
        final String error = find(exec.getErrorPattern(), line);
        if (error != null) {
            // Each match overwrites the previous one, so only the last message found is kept.
            result.setLastErrorMessageFromProcess(new LocaleMap(error));
        }
        final String status = find(exec.getMessagePattern(), line);
        if (status != null) {
            result.setLastStatusMessageFromProcess(new LocaleMap(status));
        }
    }

    private static String find(String pattern, String line) {
        if (pattern == null) {
            return null;
        }
        final Matcher m = Pattern.compile(pattern).matcher(line);
        // The pattern needs at least one capture group; e.g. 'ERROR: (.*)' on 'ERROR: disk full'
        // gives 'disk full', and a line without a match gives null.
        return m.find() ? m.group(1) : null;
    }
}
