/*
 * Records a single named event as a track item of job type EVENT, e.g. a button press.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;

/**
 * A named event, e.g. a button the user pressed.
 */
public class BasicEventTrackData extends AbstractTrackDataItem implements Storable {
    public static final TypeRef<BasicEventTrackData> TYPE = new TypeRef<BasicEventTrackData>(BasicEventTrackData.class) {
    };

    private String event;

    public BasicEventTrackData() {
        super(BatchJobType.EVENT);
    }

    public BasicEventTrackData(String event) {
        // Chaining to the no-argument constructor is what sets the EVENT job type before the event
        // name is stored.
        this();
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }
}
