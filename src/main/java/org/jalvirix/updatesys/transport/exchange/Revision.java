package org.jalvirix.updatesys.transport.exchange;

/**
 * A revision of an installation: its number, plus the display name and change log the server sent
 * with it. -1 means no revision.
 */
public class Revision {
    private final int id;
    private String    name;
    private String    changelog;

    public Revision(final int id) {
        this(id, null);
    }

    public Revision(final int id, final String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setChangelog(final String changelog) {
        this.changelog = changelog;
    }

    /**
     * The tag of a local package, or null. Revisions of the same number but another tag are not
     * the same installation.
     */
    public String getTag() {
        return null;
    }

    /**
     * True when this revision's number is higher than the given one.
     */
    public boolean _isNewerThan(final Revision revision) {
        return revision == null || getId() > revision.getId();
    }

    @Override
    public String toString() {
        return name == null ? String.valueOf(id) : id + " (" + name + ")";
    }
}
