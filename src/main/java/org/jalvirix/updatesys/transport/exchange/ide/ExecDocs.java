/*
 * Reads the ExecExample.json resource next to this class, parses it with FlexiJSONParser, maps the
 * node tree to an Exec object and prints it again in config-storable form, so the output shows how
 * the mapper read the example.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import org.jalvirix.storage.SimpleTypeRef;
import org.jalvirix.storage.flexijson.FlexiJSONParser;
import org.jalvirix.storage.flexijson.FlexiJSonNode;
import org.jalvirix.storage.flexijson.FlexiUtils;
import org.jalvirix.storage.flexijson.mapper.FlexiJSonMapper;
import org.jalvirix.updatesys.transport.exchange.Exec;

public class ExecDocs {
    public static void main(final String[] args) throws Exception {
        final FlexiJSonMapper mapper = new FlexiJSonMapper();
        // A missing resource makes getResource return null, and openStream then fails.
        final FlexiJSONParser parser = new FlexiJSONParser(ExecDocs.class.getResource("ExecExample.json").openStream());
        parser.setIgnoreIssues(FlexiJSONParser.IGNORE_LIST_ENSURE_CORRECT_VALUES);
        final FlexiJSonNode node = parser.parse();
        // SimpleTypeRef names the class the mapper must build from the parsed nodes.
        final Exec exec = mapper.jsonToObject(node, new SimpleTypeRef(Exec.class));
        System.out.println(FlexiUtils.serializeConfigStorable(exec));
    }
}
