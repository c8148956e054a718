// Replacement of the unavailable utility library: hook type for SSL socket options (no members are used).
package org.jalvirix.utils.net.httpconnection;

public interface SSLSocketStreamOptionsModifier {
}
