// Replacement of the unavailable utility library: JSON array node.
package org.jalvirix.storage.simplejson;

import java.util.ArrayList;

public class JSonArray extends ArrayList<JSonNode> implements JSonNode {
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("[");
        for (final JSonNode n : this) {
            if (sb.length() > 1) {
                sb.append(",");
            }
            sb.append(n);
        }
        return sb.append("]").toString();
    }
}
