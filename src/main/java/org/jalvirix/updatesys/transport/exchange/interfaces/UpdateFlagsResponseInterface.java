/*
 * Status response that adds a list of update flag strings.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import java.util.List;

public interface UpdateFlagsResponseInterface extends ServerResponseInterface {
    public List<String> getUpdateFlags();
}
