// Replacement of the unavailable utility library: JSON syntax error of JSonFactory.parse().
package org.jalvirix.storage.simplejson;

public class ParserException extends Exception {
    public ParserException(final Throwable cause) {
        super(cause);
    }
}
