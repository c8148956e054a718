package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.NoChangesJsonResponse;

/**
 * The NoChangesResponse class provides information if a client is already up to
 * date
 * 
 */
public class NoChangesResponse extends ServerResponse implements NoChangesResponseInterface {
    /**
     * The current revision of the client
     */
    private final int destRevision;

    /**
     * Creates a new NoChangesResponse
     * 
     * @param destRevision
     *            the current revision of the client
     */
    public NoChangesResponse(final int destRevision) {
        super(ResponseStatus.EMPTY);
        this.destRevision = destRevision;
    }

    public NoChangesResponse(final String[] lines) {
        super(ResponseStatus.EMPTY);
        this.destRevision = Integer.parseInt(lines[1]);
    }

    /**
     * Returns the current revision of the client.
     */
    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    @Override
    public Object[] getFields() {
        return new Object[] { this.destRevision };
    }

    @Override
    public String getRevisionName() {
        return null;
    }

    @Override
    public NoChangesJsonResponse toJsonVariant() {
        return new NoChangesJsonResponse(this);
    }
}
