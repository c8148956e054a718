/*
 * A server response with status IDS that carries a destination revision and an optional list of id
 * strings. It can be built directly or from text lines, where lines[1] is the revision and
 * lines[2], if present, is a comma-separated id list. getFields joins the list back into that
 * comma form, and toJsonVariant wraps the response in IDsJsonResponse.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.util.Arrays;
import java.util.List;

import org.jalvirix.updatesys.transport.exchange.interfaces.IDsResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.IDsJsonResponse;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;

public class IDsResponse extends ServerResponse implements IDsResponseInterface {
    private final int                     destRevision;
    private final List<String> ids;

    /**
     * @param destRevision
     * @param ids
     */
    public IDsResponse(final int destRevision, final List<String> ids) {
        super(ResponseStatus.IDS);
        this.destRevision = destRevision;
        this.ids = ids;
    }

    /**
     * @param lines
     * @throws NumberFormatException
     */
    public IDsResponse(final String[] lines) throws NumberFormatException {
        super(ResponseStatus.IDS);
        destRevision = Integer.parseInt(lines[1]);
        // With fewer than three lines, ids stays null. lines[2] = "a,b," gives [a, b], because
        // split drops trailing empty strings. Arrays.asList returns a fixed-size list, so add or
        // remove on it throws UnsupportedOperationException.
        if (lines.length >= 3) {
            ids = Arrays.asList(lines[2].split(","));
        } else {
            ids = null;
        }
    }

    @Override
    public int getDestRevision() {
        return destRevision;
    }

    @Override
    public Object[] getFields() {
        // A null or empty list returns only the revision, and that shape leaves ids null when read
        // back by the line constructor.
        if (ids != null && ids.size() > 0) {
            final StringBuilder sb = new StringBuilder();
            for (final String id : ids) {
                // Puts a comma before every id except the first, so [a, b] becomes "a,b". An id
                // that contains a comma is split into two ids when the line is parsed again.
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(id);
            }
            return new Object[] { destRevision, sb.toString() };
        }
        return new Object[] { destRevision };
    }

    @Override
    public List<String> getIds() {
        return ids;
    }

    @Override
    public String getRevisionName() {
        return null;
    }

    @Override
    public ServerJsonResponse toJsonVariant() {
        return new IDsJsonResponse(this);
    }
}
