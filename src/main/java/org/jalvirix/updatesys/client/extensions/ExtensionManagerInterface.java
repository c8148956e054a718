/*
 * Contract for a client-side extension manager that applies pending extension changes during
 * installation, reports installed and requested extension ids as sets, and marks the pending
 * requests as handled.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.Set;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.utils.ExtIOException;

public interface ExtensionManagerInterface {

    /**
     * Failures during installation are reported through InstallException; reading or updating the
     * id sets reports storage failures through ExtIOException.
     */
    void runInstallation(ServerOptionsManager serverOptionsManager, final File backupFile) throws InstallException;

    Set<String> getInstalled() throws ExtIOException;

    Set<String> getRequestedUninstalls() throws ExtIOException;

    Set<String> getRequestedInstalls() throws ExtIOException;

    void setRequestsDone() throws ExtIOException;

}
