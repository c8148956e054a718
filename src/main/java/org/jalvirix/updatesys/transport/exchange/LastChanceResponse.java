package org.jalvirix.updatesys.transport.exchange;

import java.util.Arrays;

import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.LastChanceJsonResponse;

/**
 * The LastChanceResponse class adds an URL to a old version of the updater
 * which can be used to download it to the client.
 * 
 */
public class LastChanceResponse extends ServerResponse implements LastChanceResponseInterface {
    /**
     * The URL to the old version of the updater
     */
    private String lastChanceURL = null;

    /**
     * Creates a new LastChanceResponse with ResponseStatus.LASTCHANCE
     */
    public LastChanceResponse() {
        super(ResponseStatus.LASTCHANCE);
    }

    public LastChanceResponse(final String[] lines) {
        super(ResponseStatus.LASTCHANCE);
        this.lastChanceURL = lines[1];
    }

    @Override
    public Object[] getFields() {
        return new Object[] { this.getLastChanceURL() };
    }

    /**
     * Returns the URL to the old version of the updater
     * 
     * @deprecated {@link #getUrls()}
     */
    @Override
    @Deprecated
    public String getLastChanceURL() {
        return this.lastChanceURL;
    }

    @Override
    public LastChanceJsonResponse toJsonVariant() {

        return new LastChanceJsonResponse(this);
    }

    @Override
    public String getHash() {
        return null;
    }

    @Override
    public long getSize() {
        return -1;
    }

    @Override
    public DownloadUrlList getUrls() {
        String lastChanceURL = getLastChanceURL();
        if (lastChanceURL != null) {
            return DownloadUrlList.create(Arrays.asList(lastChanceURL));
        }
        return null;
    }

}
