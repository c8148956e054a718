/*
 * Holds the result of one batch job: a name, an id matching the request's, and a JSON payload. The
 * two-argument constructor keeps the given object as already decoded and also stores its JSON, so
 * restoreParameter returns that object directly. Otherwise restoreParameter decodes json once and
 * caches it.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowPrivateAccessModifier;
import org.jalvirix.storage.TypeRef;

public class JobResponse implements Storable {

    private String name;
    private String json;
    private long   id;
    private Object deserialized;

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name + " " + json;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJson() {
        return json;
    }

    public long getId() {
        return id;
    }

    public JobResponse id(long id) {
        this.setId(id);
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setJson(String json) {
        this.json = json;
    }

    /**
     * Private no-argument constructor carrying the storage annotation; name, json and id start as
     * null or 0.
     */
    @StorableAllowPrivateAccessModifier
    private JobResponse() {

    }

    /**
     * After the two-argument constructor this returns the original object without decoding,
     * whatever type is passed.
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

    /**
     * json stays null here, so restoreParameter returns null.
     */
    public JobResponse(final String name) {

        this.name = name;
    }

    public JobResponse(final String name, final Object parameter) {
        this.name = name;
        this.deserialized = parameter;
        this.json = BatchResponse.MAPPER.objectToString(parameter);
    }

}
