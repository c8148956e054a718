/*
 * Config interface whose maximum backlog size defaults to 500 through its annotation.
 */
package org.jalvirix.updatesys.client.tracker;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;

public interface TrackConfig extends ConfigInterface {
    @DefaultIntValue(500)
    public int getMaxBacklogSize();
}
