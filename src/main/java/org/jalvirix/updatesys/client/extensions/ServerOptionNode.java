/*
 * Each node maps child path components to child nodes and holds the effective ServerOptions for
 * its path. New children start with their parent's options, and setServerOptions pushes a change
 * down the whole subtree. toPath and toString render a node and its subtree for logging.
 */
package org.jalvirix.updatesys.client.extensions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jalvirix.storage.JSonStorage;
import org.jalvirix.updatesys.transport.exchange.ServerOptions;
import org.jalvirix.utils.StringUtils;

public class ServerOptionNode extends HashMap<String, ServerOptionNode> {

    private final String        name;
    private ServerOptions       serverOptions;
    private ServerOptionNode parent;

    /**
     * @return the parent
     */
    public ServerOptionNode getParent() {
        return parent;
    }

    /**
     * @return the serverOptions
     */
    public ServerOptions getServerOptions() {
        return serverOptions;
    }

    public ServerOptionNode(final String string) {
        this.name = string;

    }

    /**
     * Passes the child first and the parent second to ServerOptions.merge. Both building the tree
     * and the downward update go through here, so an override changes both.
     */
    protected ServerOptions merge(final ServerOptions child, final ServerOptions parent) {
        return ServerOptions.merge(child, parent);
    }

    public ServerOptionNode getOrCreate(final String string) {
        ServerOptionNode ret = super.get(string);
        if (ret == null) {
            ret = new ServerOptionNode(string);
            ret.setParent(this);
            // The new child shares the parent's current options object until its own options are
            // set.
            ret.setServerOptions(getServerOptions());
            this.put(string, ret);

        }
        return ret;
    }

    /**
     * Includes the root's name; for example, node b under a under the root gives /root/a/b when
     * the separator is /.
     */
    public String toPath() {
        final StringBuilder sb = new StringBuilder();
        final ArrayList<String> path = new ArrayList<String>();
        ServerOptionNode node = this;

        do {
            path.add(0, node.getName());
            node = node.getParent();
        } while (node != null);
        for (final String s : path) {
            sb.append(File.separator);
            sb.append(s);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // Pads the path to 128 characters so the JSON values line up in a column.
        sb.append(StringUtils.fillPost(this.toPath(), " ", 128)).append(" = ");
        sb.append(JSonStorage.toString(getServerOptions())).append("\r\n");

        for (final Map.Entry<String, ServerOptionNode> s : this.entrySet()) {
            sb.append(s.getValue().toString());
        }

        return sb.toString();
    }

    /**
     * @return the name
     */
    private String getName() {
        return name;
    }

    private void setParent(final ServerOptionNode serverOptionNode) {
        this.parent = serverOptionNode;
    }

    /**
     * Each child's current options are merged again with the new value, recursively, so deeper
     * nodes keep their own settings while picking up the change.
     */
    public void setServerOptions(final ServerOptions so) {
        this.serverOptions = so;
        // update children
        for (final Map.Entry<String, ServerOptionNode> e : this.entrySet()) {
            e.getValue().setServerOptions(this.merge(e.getValue().getServerOptions(), so));
        }
    }

}
