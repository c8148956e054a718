package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;

public class DownloadMirror implements Storable {
    private int    priority = 0;
    private String url      = null;

    public DownloadMirror() {

    }

    /**
     * @param priority
     * @param url
     */
    public DownloadMirror(final int priority, final String url) {
        this.priority = priority;
        this.url = url;
    }

    /**
     * @return the priority
     */
    public int getPriority() {
        // Negative priorities read as 0. The constructor stores its value unclamped, so the clamp
        // is needed here as well as in the setter.
        return Math.max(0, priority);
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param p
     *            the priority to set
     */
    public void setPriority(final int p) {
        priority = Math.max(0, p);
    }

    /**
     * @param url
     *            the url to set
     */
    public void setUrl(final String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        // Produces "priority,url", e.g. "100,mirror", the same shape DownloadUrlList.parse splits
        // at the first comma.
        return getPriority() + "," + getUrl();
    }
}
