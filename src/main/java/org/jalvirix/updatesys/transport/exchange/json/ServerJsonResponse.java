/*
 * Holds what every response shares: a status, a timestamp and a reference to the response it was
 * built from, plus conversion of the object to JSON bytes. Subclass constructors pass their source
 * here, which copies its status, and then copy their own fields. Each subclass also supplies its
 * required protocol version.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import java.io.IOException;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.Storable;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.interfaces.ServerResponseInterface;

public abstract class ServerJsonResponse implements Storable {
    public ServerJsonResponse(ServerResponseInterface response) {
        this._internalResponse = response;
        if (response != null) {
            setStatus(response.getStatus());
        }
    }

    /**
     * Null for objects built through the no-argument subclass constructors.
     */
    private ServerResponseInterface _internalResponse;

    public ServerResponseInterface _getInternalResponse() {
        return this._internalResponse;
    }

    private ResponseStatus status    = null;
    /**
     * -1 until setTimeStamp or timeStamp is called; no constructor sets it.
     */
    private long           timeStamp = -1;

    public long getTimeStamp() {
        return this.timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Same effect as setTimeStamp but returns this, so it can be chained after construction.
     */
    public ServerJsonResponse timeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
        return this;
    }

    public ResponseStatus getStatus() {
        return this.status;
    }

    public void setStatus(ResponseStatus status) {
        this.status = status;
    }

    /**
     * Serializes this object with the shared JSonStorage mapper, reflecting the field values at
     * call time.
     */
    public byte[] _getBytes() throws IOException {
        return JSonStorage.getMapper().objectToByteArray(this);
    }

    public abstract int _getJSONRequiredProtocolVersion();
}
