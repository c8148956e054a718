/*
 * Carries a reply holding a destination revision and a revision name beyond the base status and
 * timestamp, filled from an Up2DateResponseInterface by the copy constructor or through the
 * setters after the no-argument constructor.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;

public class Up2DateJsonResponse extends ServerJsonResponse implements Up2DateResponseInterface {
    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    private String revisionName = null;

    public void setRevisionName(String revisionName) {
        this.revisionName = revisionName;
    }

    @Override
    public String getRevisionName() {
        return this.revisionName;
    }

    public static final TypeRef<Up2DateJsonResponse> TYPEREF = new TypeRef<Up2DateJsonResponse>() {
                                                             };

    /**
     * -1 until set; the copy constructor's setter replaces it after super(...) returns.
     */
    private int                                      destRevision = -1;

    public Up2DateJsonResponse() {
        super(null);
    }

    /**
     * A null response throws a NullPointerException at getDestRevision, after super has accepted
     * it.
     */
    public Up2DateJsonResponse(final Up2DateResponseInterface response) {
        super(response);
        setDestRevision(response.getDestRevision());
        setRevisionName(response.getRevisionName());
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {
        return 2;
    }
}
