/*
 * Server-side container of JobResponse results plus server version and time. toByteArray puts
 * "batch:\r\n" in front of the compact JSON so a reader can recognize a batch body before parsing.
 * Lookups by id or name scan the list and return the first match or null. MAPPER also decodes job
 * payloads in the restoreParameter methods of JobRequest and JobResponse.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

import java.nio.charset.Charset;
import java.util.ArrayList;

import org.jalvirix.storage.SimpleMapper;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.utils.BinaryUtils;

public class BatchResponse implements Storable {

    /**
     * Compact mapper shared for encoding responses and decoding job payloads.
     */
    public static final SimpleMapper     MAPPER = getSimpleMapperInstance();

    private static SimpleMapper getSimpleMapperInstance() {
        final SimpleMapper ret = new SimpleMapper();
        ret.setPrettyPrintEnabled(false);
        return ret;
    }

    /**
     * Version and time both stay 0 until set.
     */
    private long                              srvVer          = 0;
    private long                              srvTime          = 0;
    public long getSrvTime() {
        return srvTime;
    }

    public void setSrvTime(long time) {
        this.srvTime = time;
    }
    public long getSrvVer() {
        return srvVer;
    }

    public void setSrvVer(long srvVer) {
        this.srvVer = srvVer;
    }
    public static final TypeRef<BatchResponse> TYPE            = new TypeRef<BatchResponse>(BatchResponse.class) {
    };
    private ArrayList<JobResponse>             jobs;
    private final static Charset               UTF8            = Charset.forName("UTF-8");
    /**
     * Public so readers can match these bytes before the JSON.
     */
    public final static byte[]                 PREFIX          = "batch:\r\n".getBytes(UTF8);


    public ArrayList<JobResponse> getJobs() {
        return jobs;
    }

    public void setJobs(ArrayList<JobResponse> jobs) {
        this.jobs = jobs;
    }

    {
        jobs = new ArrayList<JobResponse>();
    }

    public byte[] toByteArray() {
        // Result is PREFIX followed directly by the JSON bytes.
        return BinaryUtils.mergeArrays(PREFIX, MAPPER.objectToByteArray(this));
    }



    public void add(JobResponse job) {
        jobs.add(job);
    }

    /**
     * On duplicate ids the first match wins; jobs whose id was never set hold 0, so asking for id
     * 0 returns the first of them.
     */
    public JobResponse _getResponseById(long id) {
        for (JobResponse e : jobs) {
            if (e.getId() == id) {
                return e;
            }
        }
        return null;
    }

    public JobResponse _getResponseByName(String name) {
        for (JobResponse e : jobs) {
            // A null name argument throws NullPointerException; jobs with a null name never match.
            if (name.equals(e.getName())) {
                return e;
            }
        }
        return null;
    }
}
