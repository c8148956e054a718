/*
 * Builds one DoNotTouchPathEntry that matches text starting with a literal prefix and has the SKIP
 * action, wraps it in an array and prints that array as JSON.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import java.util.regex.Pattern;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.setup.DoNotTouchPathEntry;
import org.jalvirix.updatesys.transport.exchange.setup.OnMatchAction;

public class DoNotTouchPathEntryMain {
    public static void main(String[] args) {
        DoNotTouchPathEntry e = new DoNotTouchPathEntry();
        // Pattern.quote makes the prefix match literally, so its dot is no wildcard and only the
        // appended .* is one.
        e.setPattern(Pattern.quote(".%AVALON") + ".*");
        e.setOnMatchAction(OnMatchAction.SKIP);
        e._getPattern();
        DoNotTouchPathEntry[] l = new DoNotTouchPathEntry[] { e };
        System.out.println(JSonStorage.toString(l));
    }
}
