// Replacement of the unavailable utility library: URL checks.
package org.jalvirix.utils.net;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class URLHelper {

    /**
     * Throws when the URL has no protocol or host, or is no valid URI.
     */
    public static URL verifyURL(URL url) throws MalformedURLException {
        if (url == null) {
            throw new MalformedURLException("null");
        }
        final String protocol = url.getProtocol();
        if (("http".equals(protocol) || "https".equals(protocol)) && (url.getHost() == null || url.getHost().isEmpty())) {
            throw new MalformedURLException("No host: " + url);
        }
        try {
            url.toURI();
        } catch (URISyntaxException e) {
            final MalformedURLException ex = new MalformedURLException(e.getMessage());
            ex.initCause(e);
            throw ex;
        }
        return url;
    }
}
