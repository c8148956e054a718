/*
 * Keeps two byte counts, required and changed, which both start at zero. The add methods raise a
 * count and return this, so calls can be chained. The setters overwrite a count, and toString
 * formats both counts with SizeFormatter.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.utils.formatter.SizeFormatter;

public class DiskSpaceChanges implements Storable {
    /**
     * @return the required
     */
    public long getRequired() {
        return required;
    }

    /**
     * @param required
     *            the required to set
     */
    public void setRequired(final long required) {
        this.required = required;
    }

    @Override
    public String toString() {
        return "Required: " + SizeFormatter.formatBytes(required) + " Changes: " + SizeFormatter.formatBytes(changed);
    }

    /**
     * @return the changed
     */
    public long getChanged() {
        return changed;
    }

    /**
     * @param changed
     *            the changed to set
     */
    public void setChanged(final long changed) {
        this.changed = changed;
    }

    private long required = 0;
    private long changed  = 0;

    /**
     * Adds to the current total rather than replacing it. A negative argument lowers the total,
     * and long overflow wraps around without an error.
     */
    public DiskSpaceChanges addRequired(final long required) {
        this.required += required;
        return this;
    }

    public DiskSpaceChanges addChanged(final long changed) {
        this.changed += changed;
        return this;
    }

}
