package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.txtresource.LocaleMap;

/**
 * A program of a repository, by its path and display name, e.g. one that must not run while the
 * repository's files are changed.
 */
public class ProcessReference implements Storable {
    @StorableDoc("Path of the executable - dynamic .% pathes are allowed")
    private String    path;

    @StorableDoc("Localized display name of the process")
    private LocaleMap name;

    public ProcessReference path(final String path) {
        setPath(path);
        return this;
    }

    public ProcessReference name(final LocaleMap name) {
        setName(name);
        return this;
    }

    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    public LocaleMap getName() {
        return name;
    }

    public void setName(final LocaleMap name) {
        this.name = name;
    }
}
