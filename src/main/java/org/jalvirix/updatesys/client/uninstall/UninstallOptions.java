/*
 * Holds an uninstall or reinstall mode fixed at construction plus five boolean switches. Each
 * switch can be set either through a chaining method that returns this, as in new
 * UninstallOptions(mode).rules(false).meta(true), or through a bean setter; both write the same
 * field.
 */
package org.jalvirix.updatesys.client.uninstall;

public class UninstallOptions {
    public static enum UninstallMode {
        UNINSTALL,
        REINSTALL;
    }

    /**
     * rules and exec start true, while extensions, meta and setup start false, so only those first
     * two are on until changed.
     */
    private boolean     extensions = false;

    private boolean     meta       = false;

    private boolean     rules      = true;
    private boolean     exec       = true;
    /**
     * Public and final, so it is readable without the getter; a null mode is stored as given.
     */
    public final UninstallMode uninstallMode;
    private boolean     setup;

    public UninstallMode getUninstallMode() {
        return this.uninstallMode;
    }

    public UninstallOptions(final UninstallMode mode) {
        this.uninstallMode = mode;
    }

    public UninstallOptions rules(boolean b) {
        this.rules = b;
        return this;
    }

    public UninstallOptions exec(boolean b) {
        this.exec = b;
        return this;
    }

    public boolean isRules() {
        return this.rules;
    }

    public void setRules(boolean rules) {
        this.rules = rules;
    }

    public boolean isExec() {
        return this.exec;
    }

    public void setExec(boolean exec) {
        this.exec = exec;
    }

    public boolean isExtensions() {
        return this.extensions;
    }

    public void setExtensions(boolean extensions) {
        this.extensions = extensions;
    }

    public boolean isMeta() {
        return this.meta;
    }

    public void setMeta(boolean meta) {
        this.meta = meta;
    }

    public boolean isSetup() {
        return this.setup;
    }

    public void setSetup(boolean setup) {
        this.setup = setup;
    }

    public UninstallOptions extensions(boolean b) {
        this.extensions = b;
        return this;
    }

    public UninstallOptions setup(boolean b) {
        this.setup = b;
        return this;
    }

    public UninstallOptions meta(boolean b) {
        this.meta = b;
        return this;
    }
}
