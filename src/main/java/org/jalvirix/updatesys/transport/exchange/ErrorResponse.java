/*
 * A server response with status ERROR that carries a destination revision and an error code. It
 * can be built directly or from split text lines. getFields returns the same two values in the
 * order the line constructor reads them, and toJsonVariant wraps the response in
 * ErrorJsonResponse.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.ErrorResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.ErrorJsonResponse;

public class ErrorResponse extends ServerResponse implements ErrorResponseInterface {
    private final int  destRevision;
    private final ErrorCode errorCode;

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public ErrorCode getErrorCode() {
        return errorCode;
    }

    /**
     * @param destRevision
     * @param code
     */
    public ErrorResponse(final int destRevision, final ErrorCode code) {
        super(ResponseStatus.ERROR);
        this.destRevision = destRevision;
        errorCode = code;
    }

    public ErrorResponse(final String[] lines) {
        super(ResponseStatus.ERROR);
        // lines[0] is not read. Index 1 must hold an integer and index 2 an ErrorCode name.
        // Otherwise NumberFormatException, IllegalArgumentException or
        // ArrayIndexOutOfBoundsException is thrown.
        destRevision = Integer.parseInt(lines[1]);
        errorCode = ErrorCode.valueOf(lines[2]);
    }

    @Override
    public Object[] getFields() {
        return new Object[] { destRevision, errorCode };
    }

    @Override
    public String getRevisionName() {
        // Error responses carry no revision name.
        return null;
    }

    @Override
    public ErrorJsonResponse toJsonVariant() {
        return new ErrorJsonResponse(this);
    }
}
