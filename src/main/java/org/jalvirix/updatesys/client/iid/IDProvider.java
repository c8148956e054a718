/*
 * Common contract for an identifier sent to the server: read the accepted ID, check it, store one
 * the server assigns, and add it to request URLs or batch requests.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.ExtIOException;

public interface IDProvider {

    public String getAcceptedID() throws InterruptedException, ExtIOException;

    boolean hasValidID() throws InterruptedException, ExtIOException;

    void onServerSentAcceptedID(String acceptedID) throws InterruptedException, ExtIOException;

    void appendToUrl(StringBuilder sb) throws InterruptedException, ExtIOException;

    void appendToBatchRequest(BatchRequest batchRequest) throws InterruptedException, ExtIOException;
}
