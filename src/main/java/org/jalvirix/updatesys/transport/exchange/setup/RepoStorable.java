/*
 * Describes one repository as stored data: its id, used as a namespace, and the processes that get
 * locked while the repository is updated.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.TypeRef;

/**
 * The description of a repository (repo_*.json) that the server answers a REQUEST_REPO job with.
 */
@StorableDoc("Description of a repository")
public class RepoStorable implements Storable {
    /**
     * Declared as an anonymous subclass so the RepoStorable type argument stays in the subclass's
     * generic superclass at run time.
     */
    public static final TypeRef<RepoStorable> TYPE = new TypeRef<RepoStorable>(RepoStorable.class) {
    };

    @StorableDoc("The repository id (namespace)")
    private String             id;

    /**
     * No initializer, so this stays null until setProcesses is called.
     */
    @StorableDoc("Processes of this repository. They get locked while the repository is updated; see Exec.allowAccess")
    private ProcessReference[] processes;

    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public ProcessReference[] getProcesses() {
        return processes;
    }

    public void setProcesses(final ProcessReference[] processes) {
        this.processes = processes;
    }
}
