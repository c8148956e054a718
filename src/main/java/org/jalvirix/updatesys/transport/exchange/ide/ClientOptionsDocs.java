/*
 * Loads the ClientOptions.json resource that sits beside this class, parses it with
 * FlexiJSONParser, maps the node tree onto a ClientOptions object and prints that object again in
 * config-storable form.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import org.jalvirix.storage.SimpleTypeRef;
import org.jalvirix.storage.flexijson.FlexiJSONParser;
import org.jalvirix.storage.flexijson.FlexiJSonNode;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiJSonMapper;
import org.jalvirix.updatesys.transport.exchange.ClientOptions;

public class ClientOptionsDocs {
    public static void main(final String[] args) throws Exception {
        final FlexiJSonMapper mapper = new FlexiJSonMapper();
        // getResource returns null when no such resource exists beside the class, so openStream
        // would then throw a NullPointerException.
        final FlexiJSONParser parser = new FlexiJSONParser(ClientOptionsDocs.class.getResource("ClientOptions.json").openStream());
        // The parser takes the library's preset list of issues to tolerate, and this call comes
        // before parse so it takes effect.
        parser.setIgnoreIssues(FlexiJSONParser.IGNORE_LIST_ENSURE_CORRECT_VALUES);
        final FlexiJSonNode node = parser.parse();
        final ClientOptions options = mapper.jsonToObject(node, new SimpleTypeRef(ClientOptions.class));
        System.out.println(FlexiUtils.serializeConfigStorable(options));
    }
}
