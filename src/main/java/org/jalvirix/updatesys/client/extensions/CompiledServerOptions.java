/*
 * Builds a tree of ServerOptions keyed by path components from every JSON entry the manager holds.
 * Each entry is merged with the options of the nodes above it, and a lookup returns the options of
 * the deepest matching node. Entries whose JSON fails to parse are logged and removed from the
 * manager, and the manager is saved once.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.client.serveroptions.ServerOptionsManager;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;

public class CompiledServerOptions extends ServerOptionNode {
    protected final ServerOptionsManager manager;

    public CompiledServerOptions(final ServerOptionsManager serverOptionsManager) {
        super("root");
        this.manager = serverOptionsManager;

        final ArrayList<String> removeList = new ArrayList<String>();
        for (final Map.Entry<String, String> entry : serverOptionsManager.getAll().entrySet()) {
            File file;
            file = new File(entry.getKey());
            try {
                final ServerOptions so = JSonStorage.restoreFromString(entry.getValue(), ServerOptions.TYPE);
                this.map(file, so);
            } catch (final RuntimeException e1) {
                // log the error and drop the broken entry
                this.getManager().getUpdateClient().getLogger().exception("Bad Json Format: " + entry, e1);
                removeList.add(entry.getKey());
            }
        }
        // Bad entries are removed after the loop rather than during it. A save failure is only
        // logged, so construction still succeeds.
        if (removeList.size() > 0) {
            for (final String removeEntry : removeList) {
                this.getManager().removeServerOption(removeEntry);
            }
            try {
                this.getManager().save();
            } catch (final IOException e) {
                this.getManager().getUpdateClient().getLogger().log(e);
            }
        }

    }

    /**
     * @return the manager
     */
    public ServerOptionsManager getManager() {
        return manager;
    }

    /**
     * At each level on the way down, so is merged with that node's current options, which lets
     * ancestor settings fill what the entry leaves open. The final setServerOptions also re-merges
     * the node's children.
     */
    private void map(final File f, ServerOptions so) {
        final List<String> path = getPath(f);
        ServerOptionNode node = this;
        for (final String s : path) {
            node = node.getOrCreate(s);
            so = merge(so, node.getServerOptions());
        }
        node.setServerOptions(so);
    }

    /**
     * Splits a path root first; for example, a/b/c.jar gives [a, b, c.jar].
     */
    private List<String> getPath(File f) {
        final LinkedList<String> ret = new LinkedList<String>();
        do {
            ret.add(0, f.getName());
            f = f.getParentFile();
        } while (f != null);
        return ret;
    }

    /**
     * Walks as deep as the tree matches and returns that node's options, so a path below a known
     * folder inherits them. With only a known, a/x returns a's options; with no match at the first
     * component, the root's own options are returned.
     */
    public ServerOptions getServerOption(final String string) {
        final List<String> path = this.getPath(new File(string));
        ServerOptionNode node = this;
        ServerOptionNode newNode = null;
        for (final String s : path) {
            newNode = node.get(s);
            if (newNode == null) {
                break;
            } else {
                node = newNode;
            }

        }
        return node.getServerOptions();
    }
}
