/*
 * Holds per-update settings for the deduplication mode, the retry causes and whether jar diffing
 * is on, and has a copy constructor. A new instance starts with both references null and jar
 * diffing enabled.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class UpdateOptions implements Storable {

    public static TypeRef<UpdateOptions> TYPE_REF = new TypeRef<UpdateOptions>() {
    };

    protected DeduplicationMode deduplicationMode = null;

    protected List<String>      retryCauses       = null;

    public List<String> getRetryCauses() {
        return retryCauses;
    }

    public void setRetryCauses(List<String> retryCauses) {
        this.retryCauses = retryCauses;
    }

    public DeduplicationMode getDeduplicationMode() {
        return deduplicationMode;
    }

    public void setDeduplicationMode(DeduplicationMode deduplicationMode) {
        this.deduplicationMode = deduplicationMode;
    }

    public boolean isJarDiffEnabled() {
        return jarDiffEnabled;
    }

    public void setJarDiffEnabled(boolean isJarDiffEnabled) {
        this.jarDiffEnabled = isJarDiffEnabled;
    }

    public UpdateOptions() {

    }

    protected boolean jarDiffEnabled = true;

    /**
     * Copies field by field, and a null source leaves the defaults in place. Retry causes go into
     * a new ArrayList only when the source list has entries, so an empty source list becomes null
     * in the copy.
     */
    public UpdateOptions(UpdateOptions clone) {
        if (clone != null) {
            setDeduplicationMode(clone.getDeduplicationMode());
            setJarDiffEnabled(clone.isJarDiffEnabled());
            if (clone.getRetryCauses() != null && clone.getRetryCauses().size() > 0) {
                setRetryCauses(new ArrayList<String>(clone.getRetryCauses()));
            }
        }
    }
}
