/*
 * Records an installation of an updater update with every field of RunInstallationTrackData. Only
 * the job type differs: SELF_UPDATE_INSTALLATION, passed through the protected superclass
 * constructor.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * One installation of an update of the updater itself.
 */
public class SelfUpdateInstallationTrackData extends RunInstallationTrackData implements Storable {
    public static final TypeRef<SelfUpdateInstallationTrackData> TYPE = new TypeRef<SelfUpdateInstallationTrackData>(SelfUpdateInstallationTrackData.class) {
    };

    public SelfUpdateInstallationTrackData() {
        super(BatchJobType.SELF_UPDATE_INSTALLATION);
    }
}
