/*
 * Checked exception for failed installation steps. It carries the UpdateClient involved plus an
 * optional localized error message, module name and ExecuteResultAction, the first two exposed
 * through the provider interfaces. The static wrap methods turn any throwable into an
 * InstallException without nesting one that already is one.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.setup.ErrorMessageProvider;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;
import org.jalvirix.updatesys.transport.exchange.setup.ModuleNameProvider;

public class InstallException extends Exception implements ErrorMessageProvider, ModuleNameProvider {

    @Override
    public LocaleMap getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(LocaleMap errorMessage) {
        this.errorMessage = errorMessage;
    }

    public ExecuteResultAction getAction() {
        return action;
    }

    public void setAction(ExecuteResultAction action) {
        this.action = action;
    }

    @Override
    public LocaleMap getModuleName() {
        return moduleName;
    }

    public void setModuleName(LocaleMap moduleName) {
        this.moduleName = moduleName;
    }

    /**
     * Fixed at construction; wrap keeps the client of an existing InstallException rather than the
     * one passed in.
     */
    protected final UpdateClient updateClient;
    private LocaleMap             errorMessage;
    private ExecuteResultAction   action;
    private LocaleMap             moduleName;

    public UpdateClient getUpdateClient() {
        return updateClient;
    }

    public InstallException(UpdateClient updateClient, String message) {
        super(message);
        this.updateClient = updateClient;
    }

    public InstallException(UpdateClient updateClient, Throwable e) {
        super(e);
        this.updateClient = updateClient;
    }

    public InstallException(UpdateClient updateClient, Throwable e, LocaleMap errorMessage, LocaleMap name, ExecuteResultAction action) {
        super(e);
        this.updateClient = updateClient;
        this.errorMessage = errorMessage;
        this.moduleName = name;
        this.action = action;
    }

    public static InstallException wrap(UpdateClient updateClient, Throwable e) {
        // An existing InstallException is returned as it is, so repeated wrapping up a call chain
        // adds no layers, and updateClient is then unused.
        if (e instanceof InstallException) {
            return (InstallException) e;
        } else {
            return new InstallException(updateClient, e);
        }

    }

    public static InstallException wrap(UpdateClient updateClient, Exception e, LocaleMap errorMessage, LocaleMap name, ExecuteResultAction action) {
        if (e instanceof InstallException) {
            InstallException ret = (InstallException) e;
            // Each extra is copied only into an empty slot, so values set closest to the failure
            // win and a null argument never clears one. Example: an exception already named A,
            // wrapped with name B and message M, keeps A and gains M.
            if (errorMessage != null && ret.getErrorMessage() == null) {
                ret.setErrorMessage(errorMessage);

            }

            if (name != null && ret.getModuleName() == null) {
                ret.setModuleName(name);

            }

            if (action != null && ret.getAction() == null) {
                ret.setAction(action);

            }

            return ret;
        } else {
            return new InstallException(updateClient, e, errorMessage, name, action);
        }
    }
}
