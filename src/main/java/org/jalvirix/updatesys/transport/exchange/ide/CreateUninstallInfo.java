/*
 * Builds an UninstallInfo that holds a single UninstallRule for a directory with a match-all
 * include pattern, then prints the whole object as JSON.
 */
package org.jalvirix.updatesys.transport.exchange.ide;

import java.util.ArrayList;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.UninstallInfo;
import org.jalvirix.updatesys.transport.exchange.setup.UninstallRule;

public class CreateUninstallInfo {
    public static void main(final String[] args) {
        final UninstallInfo ui = new UninstallInfo();
        final UninstallRule rule = new UninstallRule();
        rule.setDir(".%XC2_SEMANTIC_DATA");
        // The include array has one pattern, .*, which matches any string.
        rule.setInclude(new String[] { ".*" });
        final ArrayList<UninstallRule> rules = new ArrayList<UninstallRule>();
        rules.add(rule);
        // The rules list holds exactly the one rule built above.
        ui.setRules(rules);
        System.out.println(JSonStorage.serializeToJson(ui));
    }
}
