/*
 * Takes a URL string and returns the string to use in its place.
 */
package org.jalvirix.updatesys.client;

public interface UrlModifier {
    public String run(String url);
}
