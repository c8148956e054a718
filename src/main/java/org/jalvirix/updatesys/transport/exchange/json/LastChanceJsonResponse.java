/*
 * Carries a last-chance URL, a hash, a size and a list of download URLs, next to the base status
 * and timestamp. The copy constructor reads all four through the getters of a
 * LastChanceResponseInterface, including the deprecated URL getter, and stores them with the
 * setters. The no-argument constructor leaves the references null and the size -1. Fields are
 * protected, so subclasses may bypass the setters.
 */
package org.jalvirix.updatesys.transport.exchange.json;

import org.jalvirix.storage.StorableDeprecatedSince;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.DownloadUrlList;
import org.jalvirix.updatesys.transport.exchange.interfaces.LastChanceResponseInterface;

public class LastChanceJsonResponse extends ServerJsonResponse implements LastChanceResponseInterface {

    public static final TypeRef<LastChanceJsonResponse> TYPEREF = new TypeRef<LastChanceJsonResponse>() {
                                                                };
    /**
     * @param size
     *            the size to set
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @param hash
     *            the hash to set
     */
    public void setHash(String hash) {
        this.hash = hash;
    }

    /**
     * @param lastChanceURL
     *            the lastChanceURL to set
     */
    public void setLastChanceURL(String lastChanceURL) {
        this.lastChanceURL = lastChanceURL;
    }

    public LastChanceJsonResponse() {
        super(null);
    }

    /**
     * A null response throws a NullPointerException at the first getter call, after super has
     * accepted it.
     */
    public LastChanceJsonResponse(final LastChanceResponseInterface response) {
        super(response);
        // The single URL and the URL list are copied and kept separately; nothing here derives one
        // from the other.
        setLastChanceURL(response.getLastChanceURL());
        setHash(response.getHash());
        setSize(response.getSize());
        setUrls(response.getUrls());
    }

    @Override
    public int _getJSONRequiredProtocolVersion() {
        return 9;
    }

    protected String lastChanceURL = null;
    protected String hash          = null;
    /**
     * -1 until set, so a size read before any setter or copy is negative rather than 0.
     */
    protected long   size          = -1;

    /**
     * @return the lastChanceURL
     */
    @Deprecated
    @StorableDeprecatedSince("2022-10-18T00:00+0200")
    @Override
    public String getLastChanceURL() {
        return this.lastChanceURL;
    }

    /**
     * @return the hash
     */
    @Override
    public String getHash() {
        return this.hash;
    }

    /**
     * @return the size
     */
    @Override
    public long getSize() {
        return this.size;
    }

    /**
     * Stored by reference as passed to setUrls, not copied.
     */
    protected DownloadUrlList urls = null;

    /**
     * @return the urls
     */
    @Override
    public DownloadUrlList getUrls() {
        return this.urls;
    }

    /**
     * @param urls
     *            the urls to set
     */
    public void setUrls(DownloadUrlList urls) {
        this.urls = urls;
    }
}
