/*
 * Carries an error reply: a destination revision, a revision name and an error code, on top of the
 * status and timestamp held by the base. The copy constructor lets the base take the status from
 * the given response and then copies the three values through the setters. The no-argument
 * constructor leaves them at -1, null and null.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.ErrorCode;
import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;

public class ErrorJsonResponse extends ServerJsonResponse implements ErrorResponseInterface {
    public static final TypeRef<ErrorJsonResponse> TYPEREF = new TypeRef<ErrorJsonResponse>() {
                                                         };

    public ErrorJsonResponse() {
        super(null);
    }

    /**
     * A null response throws a NullPointerException at getDestRevision, because super accepts null
     * and only the calls after it dereference the argument.
     */
    public ErrorJsonResponse(final ErrorResponseInterface response) {
        super(response);
        setDestRevision(response.getDestRevision());
        setRevisionName(response.getRevisionName());
        setErrorCode(response.getErrorCode());
    }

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

    /**
     * Keeps -1 when built with the no-argument constructor and never set.
     */
    private int       destRevision = -1;
    private ErrorCode errorCode    = null;

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public ErrorCode getErrorCode() {
        return this.errorCode;
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {
        return 3;
    }
}
