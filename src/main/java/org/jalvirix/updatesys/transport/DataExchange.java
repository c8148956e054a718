package org.jalvirix.updatesys.transport;

import org.jalvirix.updatesys.transport.exchange.batch.JobResponse;
import org.jalvirix.utils.ExtIOException;

/**
 * Clients use the DataExchange Interface to send requests to the server. This
 * Interface is used to receive and send data from /to the Server
 * 
 *
 * @param <ReturnType>
 *            the Type the instance will create from the response data.
 */
public interface DataExchange<ReturnType> {

    /**
     * Get's called when a related exchange instance receives data from
     * the server
     * 
     * @param responseBytes
     * @throws TransportException
     * @throws ExtIOException
     * @throws InterruptedException
     */
    void parseServerResponse(byte[] responseBytes) throws TransportException, ExtIOException, InterruptedException;

    /**
     * Get's called after {@link #parseServerResponse(byte[])}
     */
    ReturnType getResponseObject();

    /**
     * return the url with parameters this exchange instance wants to execute. an
     * url must be built everytime,because the final url may need some tries for
     * this instance to generate a valid one.
     * 
     * @throws InterruptedException
     */
    String buildCustomURL() throws InterruptedException;

    /**
     * Modifies some parts of the final url (tokenized message) Can be used to
     * add authentification and other session related stuff
     * 
     * @param tokenizedPart
     * @throws InterruptedException
     */
    String modifyFinalUrl(String tokenizedPart) throws InterruptedException;

    /**
     * 
     * Parse the response of JOB request.
     * 
     * ReturnValue indicates if the response was valid
     * 
     * @param response
     * 
     * @throws ExtIOException
     * @throws TransportException
     * @throws InterruptedException
     */
    boolean parseJobResponse(JobResponse response) throws ExtIOException, TransportException, InterruptedException;

}
