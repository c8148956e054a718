package org.jalvirix.updatesys.client.uninstall;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.jalvirix.updatesys.client.AbsoluteFile;
import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.UninstallException;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.execute.ExecuteRunner;
import org.jalvirix.updatesys.transport.exchange.Exec;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;
import org.jalvirix.utils.ExtIOException;

/**
 * Uninstalls as the uninstall info of the client's setup says: first its Execs (if the options
 * say exec), then its rules (if they say rules). Below the dir of a rule, every file and folder
 * whose relative path (dir included, '/' separated) matches an include pattern and no exclude
 * pattern is deleted; a folder only when nothing is left in it.
 */
public class UninstallRunner {
    public static void run(UpdateClient client, UninstallOptions options) throws UninstallException, InterruptedException {
        final UninstallInfo info = client.getSetup().getUninstall();
        if (info == null) {
            return;
        }
        try {
            if (options.isExec() && info.getExecutes() != null) {
                final ExecuteRunner runner = new ExecuteRunner(client, null);
                for (Exec exec : info.getExecutes()) {
                    runner.run(exec);
                }
            }
            if (options.isRules() && info.getRules() != null) {
                for (UninstallRule rule : info.getRules()) {
                    remove(client, rule, client.convertRelPath(rule.getDir()));
                }
            }
        } catch (InstallException e) {
            throw UninstallException.wrap(client, e);
        } catch (ExtIOException e) {
            throw UninstallException.wrap(client, e);
        }
    }

    /**
     * @return file is gone
     */
    private static boolean remove(UpdateClient client, UninstallRule rule, AbsoluteFile file) throws ExtIOException, InterruptedException {
        boolean empty = true;
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            for (AbsoluteFile child : file.listFiles()) {
                empty &= remove(client, rule, child);
            }
        }
        final String path = file.getRelative().replace('\\', '/');
        if (empty && matches(rule.getInclude(), path) && !matches(rule.getExclude(), path) && client.isAllowedToDelete(file.getRelative(), file)) {
            client.getFileSystem().deleteFileIfExists(file);
        }
        return !file.exists();
    }

    private static boolean matches(String[] patterns, String path) {
        if (patterns != null) {
            for (String pattern : patterns) {
                if (Pattern.matches(pattern, path)) {
                    return true;
                }
            }
        }
        return false;
    }
}
