// Replacement of the unavailable utility library: a parsed JSON tree of FlexiJSONParser.
package org.jalvirix.storage.flexijson;

import com.fasterxml.jackson.databind.JsonNode;

public class FlexiJSonNode {
    private final JsonNode node;

    public FlexiJSonNode(final JsonNode node) {
        this.node = node;
    }

    public JsonNode getJsonNode() {
        return this.node;
    }

    @Override
    public String toString() {
        return this.node.toString();
    }
}
