/*
 * Carries a list of ID strings together with a destination revision and a revision name. Values
 * are copied from an IDsResponseInterface or set after the no-argument constructor. The list is
 * stored by reference, so changes the supplier later makes to it show through getIds.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import java.util.List;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.interfaces.IDsResponseInterface;

public class IDsJsonResponse extends ServerJsonResponse implements IDsResponseInterface {
    /**
     * Has no initializer, so it reads 0 rather than the -1 the sibling response types start with.
     */
    private int    destRevision;
    private String revisionName = null;
    public static final TypeRef<IDsJsonResponse> TYPEREF = new TypeRef<IDsJsonResponse>() {
                                                         };

    public IDsJsonResponse() {
        super(null);
    }

    public IDsJsonResponse(final IDsResponseInterface response) {
        super(response);
        setIds(response.getIds());
        setDestRevision(response.getDestRevision());
        setRevisionName(response.getRevisionName());
    }

    @Override
    public int getDestRevision() {
        return this.destRevision;
    }

    @Override
    public List<String> getIds() {
        return this.ids;
    }

    @Override
    public String getRevisionName() {
        return this.revisionName;
    }

    public void setDestRevision(int destRevision) {
        this.destRevision = destRevision;
    }

    public void setIds(List<String> ids) {
        this.ids = ids;
    }

    public void setRevisionName(String revisionName) {
        this.revisionName = revisionName;
    }

    /**
     * Null until setIds runs; the copy constructor stores whatever the source returns, null
     * included.
     */
    private List<String> ids;

    @Override
    public int _getJSONRequiredProtocolVersion() {
        return 8;
    }
}
