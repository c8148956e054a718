/*
 * Carries a reply that holds only a destination revision and a revision name beyond the base
 * status and timestamp. Values come from a NoChangesResponseInterface through the copy constructor
 * or from setters after the no-argument constructor, which leaves them at -1 and null.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.NoChangesResponseInterface;

public class NoChangesJsonResponse extends ServerJsonResponse implements NoChangesResponseInterface {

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

    public static final TypeRef<NoChangesJsonResponse> TYPEREF = new TypeRef<NoChangesJsonResponse>() {
                                                               };
    /**
     * Field initializers run after super(...) returns and before the remaining constructor
     * statements, so the copy constructor's setter overwrites this -1.
     */
    private int                                        destRevision = -1;

    public NoChangesJsonResponse() {
        super(null);
    }

    public NoChangesJsonResponse(final NoChangesResponseInterface response) {
        super(response);
        setDestRevision(response.getDestRevision());
        setRevisionName(response.getRevisionName());
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {

        return 3;
    }

}
