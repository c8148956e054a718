/*
 * Client-side list of JobRequest entries, serialized to compact JSON. The jobs list is created by
 * the instance initializer, and add appends a job and returns it for chaining. MAPPER is shared
 * with JobRequest, which encodes parameters with it.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import java.util.ArrayList;

import org.jalvirix.storage.CleanedJSonObject;
import org.jalvirix.storage.JSONMapper;
import org.jalvirix.storage.SimpleMapper;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableAllowProtectedAccessModifier;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;
import org.jalvirix.utils.net.httpconnection.HTTPProxy;

public class BatchRequest implements Storable {
    /**
     * Protected no-argument constructor carrying the storage annotation; instances start with an
     * empty jobs list from the initializer.
     */
    @StorableAllowProtectedAccessModifier
    protected BatchRequest() {
    }

    @Override
    public String toString() {
        // Lists the job names comma-separated after the job count, e.g. "BatchRequest.Methods:2:
        // a,b".
        StringBuilder ret = new StringBuilder();
        for (JobRequest m : getJobs()) {
            if (ret.length() > 0) {
                ret.append(",");
            }
            ret.append(m.getName());
        }
        return "BatchRequest.Methods:" + jobs.size() + ": " + ret;
    }

    public static final TypeRef<BatchRequest> TYPE = new TypeRef<BatchRequest>(BatchRequest.class) {
    };
    private ArrayList<JobRequest>             jobs;

    public ArrayList<JobRequest> getJobs() {
        return jobs;
    }

    public void setJobs(ArrayList<JobRequest> jobs) {
        this.jobs = jobs;
    }

    {
        jobs = new ArrayList<JobRequest>();
    }

    /**
     * The generic return keeps the caller's subtype, so a call such as add(new
     * JobRequest("x")).id(5) chains.
     */
    public <T extends JobRequest> T add(T job) {
        jobs.add(job);
        return job;
    }

    /**
     * Pretty printing is off, so request bodies and job parameters are compact single-line JSON.
     */
    final public static JSONMapper MAPPER;

    static {
        SimpleMapper mapper = new SimpleMapper();
        mapper.setPrettyPrintEnabled(false);
        MAPPER = mapper;
    }

    public byte[] toByteArray() {
        try {
            return MAPPER.objectToByteArray(new CleanedJSonObject(this).storableToMap());
        } catch (final Throwable e) {
            return MAPPER.objectToByteArray(this);
        }
    }

    /**
     * Empty hook that subclasses can override to act on the opened connection.
     */
    public void onConnected(HTTPProxy proxy, HTTPConnection connection) {
    }

}
