/*
 * Parses a fixed JSON literal of client option fields into a HashMap through JSonStorage and keeps
 * no result, so a run only shows whether parsing completes.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.TypeRef;

public class ClientOptionsBuilder {
    public static void main(String[] args) {
        final String str = "{\n" + "\"executionSuccessRegex\": \".*\",\n" + "    \"failedAction\":\"IGNORE\",\n" + "    \"executeService\":\"TRUE\",\n" + "    \"executeServiceFallback\":\"TRUE\",\n" + "    \"name\": \"UAT Uninstallation\"\n" + "    }";
        JSonStorage.restoreFromString(str, TypeRef.HASHMAP);
    }
}
