// Replacement of the unavailable utility library: a JSON object node.
package org.jalvirix.storage.simplejson;

import java.util.Map;

public interface JSonObject extends JSonNode, Map<String, JSonNode> {
}
