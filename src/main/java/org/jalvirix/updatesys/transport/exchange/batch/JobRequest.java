/*
 * Describes one call in a batch: a name, a JSON-encoded parameter, an optional id and a callback
 * for the answer. The fluent setters return this for chaining. withID assigns a generated id while
 * the id is still 0, and responseCallback calls it so the answer can be matched through
 * BatchResponse._getResponseById. onResponse stores the response and notifies the callback;
 * restoreParameter decodes json once and caches the result.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.UniqueAlltimeID;

public class JobRequest implements Storable {

    private String json;

    public String getJson() {
        return json;
    }

    public JobRequest json(String json) {
        this.setJson(json);
        return this;
    }

    @Override
    public String toString() {
        return name + ": " + json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public JobRequest() {

    }

    public JobRequest(final String name) {
        this.name = name;
        this.json = null;
    }

    public JobRequest(final String name, final Object parameter) {
        this.name = name;

        // The parameter is encoded at once, so later changes to that object are not reflected in
        // the request.
        this.json = BatchRequest.MAPPER.objectToString(parameter);
    }

    /**
     * 0 means no id has been assigned.
     */
    private long id = 0;

    public long getId() {
        return id;
    }

    public JobRequest id(long id) {
        this.setId(id);
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Null until onResponse stores the answer.
     */
    private JobResponse _response;

    public JobResponse _getResponse() {
        return _response;
    }

    private String name;

    public String getName() {
        return name;
    }

    public JobRequest name(String name) {
        this.setName(name);
        return this;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JobRequest withID() {
        // Only an id of 0 is replaced; an id set by hand is kept.
        if (getId() == 0) {
            /* generate a default ID */
            return id(UniqueAlltimeID.next());
        }
        return this;
    }

    /**
     * Holds the decoded parameter; setJson does not reset it, so later restoreParameter calls keep
     * returning the first result.
     */
    private Object deserialized;

    public void onResponse(JobResponse response) {
        this._response = response;
        // The callback receives the request itself and reads the answer through _getResponse.
        JobResponseCallback rcb = responseCallback;
        if (rcb != null) {
            rcb.onResponse(this);
        }
    }

    private JobResponseCallback responseCallback;

    public JobRequest responseCallback(JobResponseCallback responseCallback) {
        // An id is ensured so the answer can be matched back to this request.
        this.withID();
        this.responseCallback = responseCallback;
        return this;
    }

    /**
     * The first call's type decides the cached object; a later call with another TypeRef gets the
     * same object through an unchecked cast.
     */
    public <T> T restoreParameter(TypeRef<T> type) {
        if (getJson() == null) {
            return null;
        }

        if (deserialized == null) {
            deserialized = BatchResponse.MAPPER.stringToObject(getJson(), type);
        }
        return (T) deserialized;
    }
}
