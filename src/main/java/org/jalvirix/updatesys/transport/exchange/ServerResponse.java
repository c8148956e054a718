/*
 * Base for server responses that can render themselves as CRLF-separated UTF-8 text: the status
 * name first, then one line per value from the subclass's getFields. Subclasses also supply a JSON
 * form through toJsonVariant.
 */
package org.jalvirix.updatesys.transport.exchange;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.List;

import org.jalvirix.updatesys.transport.exchange.interfaces.ServerResponseInterface;
import org.jalvirix.updatesys.transport.exchange.json.ServerJsonResponse;

public abstract class ServerResponse implements ServerResponseInterface {
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public static final String NL   = "\r\n";
    private ResponseStatus      status;

    public ServerResponse(final ResponseStatus status) {
        this.status = status;
    }

    public abstract ServerJsonResponse toJsonVariant();

    public byte[] getBytes() throws IOException {
        // Example: status name S and fields {true, [a, b], 7} yield S\r\n1\r\na\r\nb\r\n7.
        // Booleans become 1 or 0, each list element takes its own line, an empty list adds
        // nothing, a null field appends the text null, and a null fields array leaves only the
        // status.
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getStatus().name());
        final Object[] fields = this.getFields();
        if (fields != null) {
            for (final Object o : fields) {
                if (o instanceof Boolean) {
                    sb.append(ServerResponse.NL);
                    if (Boolean.TRUE.equals(o)) {
                        sb.append("1");
                    } else {
                        sb.append("0");
                    }
                } else if (o instanceof List) {
                    for (final Object x : (List) o) {
                        sb.append(ServerResponse.NL);
                        sb.append(x);
                    }
                } else {
                    sb.append(ServerResponse.NL);
                    sb.append(o);

                }
            }
        }
        return sb.toString().getBytes(ServerResponse.UTF8);
    }

    public abstract Object[] getFields();

    @Override
    public ResponseStatus getStatus() {
        return this.status;
    }

    /**
     * @param status
     */
    protected void setStatus(final ResponseStatus status) {
        this.status = status;
    }

    /**
     * Protocol version a client needs for this response to be part of a batch.
     *
     * @return
     */

    public int _getBatchRequiredProtocolVersion() {
        // Fixed at 9 here; a subclass can override it.
        return 9;
    }
}
