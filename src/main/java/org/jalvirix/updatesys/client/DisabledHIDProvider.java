/*
 * HID provider that reports a valid ID without storing or sending one; the only thing it puts on
 * the wire is an "&hidAck" marker on URLs.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.updatesys.client.iid.HIDProviderInterface;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.ExtIOException;

public class DisabledHIDProvider implements HIDProviderInterface {
    protected final UpdateClient updateClient;

    public DisabledHIDProvider(UpdateClient updateClient) {
        this.updateClient = updateClient;
    }

    @Override
    public void onServerSentAcceptedID(String uid) throws InterruptedException, ExtIOException {
    }

    /**
     * Always reports a valid ID, so callers never start an ID exchange through this provider.
     */
    @Override
    public boolean hasValidID() throws InterruptedException, ExtIOException {
        return true;
    }

    @Override
    public String getAcceptedID() throws InterruptedException, ExtIOException {
        return null;
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    /**
     * isSupported is always true here, so this yields "no" unless a subclass overrides isSupported
     * to return false, which gives "na".
     */
    protected String getIDValue() {
        if (isSupported()) {
            return "no";
        }
        return "na";
    }

    @Override
    public void appendToUrl(StringBuilder url) throws InterruptedException, ExtIOException {
        // For example, appends "&hidAck=no" to the existing query string, so the URL must already
        // have its "?" part.
        url.append("&hidAck=" + getIDValue());
    }

    @Override
    public void appendToBatchRequest(BatchRequest br) throws InterruptedException, ExtIOException {
    }

    @Override
    public boolean updateID(String newID) throws InterruptedException, ExtIOException {
        return false;
    }

    @Override
    public String getNewID() throws InterruptedException, ExtIOException {
        return null;
    }

    @Override
    public void updateID(String hidThatMayChange, String staticHID) throws InterruptedException, ExtIOException {
    }

    @Override
    public String getStaticHID() {
        return null;
    }
}
