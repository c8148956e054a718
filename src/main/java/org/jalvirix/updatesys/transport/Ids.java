/*
 * Requests only the server's list of package ids. The overrides of Pkg's hooks empty the optional
 * install and uninstall lists and return empty eid, eip and eir lists and parameters, so the
 * request carries no local version data. An answer arrives either as JSON or as text lines; each
 * handler accepts it only for status IDS and stores one result object in both idsResponse and the
 * inherited serverResponse. parseJobResponse sends a batch result named IDS through
 * parseServerResponse, and list() then reads the stored ids.
 */
package org.jalvirix.updatesys.transport;

import java.util.ArrayList;
import java.util.List;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.transport.exchange.IDsResponse;
import org.jalvirix.updatesys.transport.exchange.ResponseStatus;
import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.updatesys.transport.exchange.interfaces.IDsResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.IDsJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;
import org.jalvirix.utils.ExtIOException;

/**
 * Builds a request for the Server that does not contains any information about
 * our local version and asks for the list of server side package ids.
 * 
 *
 */
public class Ids extends Pkg {
    @Override
    protected void initOptionals(UpdateClient updateClient) throws ExtIOException {
        this.optionalRequestsInstall = new ArrayList<String>();

        this.optionalRequestsUninstall = new ArrayList<String>();
    }

    @Override
    public List<String> getEidList() throws ExtIOException {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getEipList() {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getEirList() {
        return new ArrayList<String>();
    }

    @Override
    public String getEidUrlParameter() throws ExtIOException {
        return "";
    }

    @Override
    public String getEipUrlParameter() {
        return "";
    }

    @Override
    public String getEirUrlParameter() {
        return "";
    }

    /**
     * Stays null until an IDS answer is parsed; list() relies on this to tell "no answer yet" from
     * "answer without ids".
     */
    protected IDsResponseInterface idsResponse = null;

    public IDsResponseInterface getIdsResponse() {

        return this.idsResponse;
    }

    public Ids(UpdateClient updateClient) throws ExtIOException {
        super(updateClient);

    }

    /**
     * Returns null before any IDS answer, an empty array when the answer has no id list, otherwise
     * a new array copied from getIds().
     */
    public String[] list() {
        final IDsResponseInterface idsResponse = getIdsResponse();
        if (idsResponse != null) {

            if (idsResponse.getIds() != null) {
                return idsResponse.getIds().toArray(new String[] {});
            }

            return new String[] {};
        }
        return null;
    }

    @Override
    public String getResumeUrlParameter() {
        // Returns null here, while the other parameter getters of this class return empty strings.
        return null;
    }

    @Override
    protected boolean onServerJsonResponse(final ResponseStatus status, final ServerJsonResponse json, String responseString) throws TransportException, ExtIOException, InterruptedException {
        // Both a parsed JSON object and status IDS are required; false tells the caller the answer
        // was not consumed here.
        if (json != null && ResponseStatus.IDS.equals(status)) {

            // The raw string is parsed again into IDsJsonResponse, and the same object goes to
            // both fields so generic handling and getIdsResponse see one result.
            this.serverResponse = this.idsResponse = JSonStorage.restoreFromString(responseString, IDsJsonResponse.TYPEREF);
            return true;
        }
        return false;
    }

    @Override
    protected boolean onServerResonse(ResponseStatus status, final String[] lines) throws TransportException, ExtIOException, InterruptedException {
        // A NumberFormatException while building IDsResponse from the lines is reported as a
        // TransportException.
        if (ResponseStatus.IDS.equals(status) && lines != null) {
            try {

                this.serverResponse = this.idsResponse = new IDsResponse(lines);

                return true;
            } catch (final NumberFormatException e) {
                throw new TransportException(e);
            }
        }
        return false;
    }

    @Override
    public boolean parseJobResponse(JobResponse response) throws ExtIOException, TransportException, InterruptedException {
        // check for response type

        try {
            // valueOf throws IllegalArgumentException for names not in ResponseStatus, e.g. "IDS"
            // is parsed while an unknown name returns false; an IllegalArgumentException raised
            // during parsing also ends in false.
            switch (ResponseStatus.valueOf(response.getName())) {
            case IDS:
                // The job's JSON text is encoded as UTF-8 bytes and fed to parseServerResponse,
                // the same entry used for data received from the server.
                parseServerResponse(response.getJson().getBytes(Pkg.UTF8));
                break;

            default:
                // not for us.
                return false;

            }
            return true;
        } catch (IllegalArgumentException e) {
            // unknown response name
            return false;
        }
    }
}
