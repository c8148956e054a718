/*
 * Fixed UID provider: it always reports the constant DO_NOT_TRACK as the accepted and valid ID,
 * ignores IDs sent by the server and adds nothing to batch requests. appendToUrl adds that
 * constant to request URLs as a URL-encoded uid parameter.
 */
package org.jalvirix.updatesys.client;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.updatesys.client.iid.UIDProviderInterface;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.StringUtils;

public class RandomAnonymousUIDProvider implements UIDProviderInterface {

    /**
     * The value sent as uid on every URL.
     */
    protected static String DO_NOT_TRACK = "dnt_";

    protected final UpdateClient client;

    protected UpdateClient getClient() {
        return this.client;
    }

    public RandomAnonymousUIDProvider(UpdateClient client) {
        this.client = client;
    }

    @Override
    public String getAcceptedID() throws InterruptedException, ExtIOException {
        return DO_NOT_TRACK;
    }

    @Override
    public boolean hasValidID() throws InterruptedException, ExtIOException {
        return true;
    }

    @Override
    public void onServerSentAcceptedID(String uid) throws InterruptedException, ExtIOException {

    }

    protected String encode(String value) {
        // An empty input gives an empty string instead of being encoded.
        if (StringUtils.isEmpty(value)) {
            return "";
        }

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (final UnsupportedEncodingException e) {
            // The Java platform always supports UTF-8, so this only wraps an exception that should
            // not occur.
            throw new WTFException(e);
        }
    }

    @Override
    public void appendToUrl(StringBuilder url) throws InterruptedException, ExtIOException {

        try {
            url.append("&uid=" + this.encode(this.getAcceptedID()));
        } catch (final Throwable e) {
            this.getClient().trackException(e);

        }

    }

    @Override
    public void appendToBatchRequest(BatchRequest br) throws InterruptedException, ExtIOException {

    }

}
