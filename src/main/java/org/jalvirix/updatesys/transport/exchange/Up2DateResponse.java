/*
 * A server answer with status OK that carries the revision a client should move to. It is built
 * from an int or from a line array, and it converts to its JSON form.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.Up2DateResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.Up2DateJsonResponse;

public class Up2DateResponse extends ServerResponse implements Up2DateResponseInterface {

    public Up2DateResponse(int destRevision) {

        super(ResponseStatus.OK);


        this.destRevision = destRevision;

    }

    public Up2DateResponse(String[] lines) {
        super(ResponseStatus.OK);

        // Only lines[1] is read. An array with fewer than two elements, or text there that is not
        // an integer, makes the constructor throw.
        this.destRevision = Integer.parseInt(lines[1]);
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision };
    }

    /**
     * @return the destRevision
     */
    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public String getRevisionName() {
        // Always null, because this response carries no revision name.
        return null;
    }

    @Override
    public Up2DateJsonResponse toJsonVariant() {

        return new Up2DateJsonResponse(this);
    }

    private final int destRevision;

}
