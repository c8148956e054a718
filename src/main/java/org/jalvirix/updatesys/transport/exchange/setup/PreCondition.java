/*
 * Holds the Condition an Exec needs before it runs, and the ExecuteResultAction taken when that
 * query does not resolve to true. Both are stored fields behind plain getters and setters.
 */
package org.jalvirix.updatesys.transport.exchange.setup;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;

/**
 * A condition an Exec needs before it runs, and what happens when it does not hold.
 */
public class PreCondition implements Storable {
    @StorableDoc("The query. The Exec runs only if it resolves to true.")
    private Condition           query;

    @StorableDoc("What to do if the query does not resolve to true.")
    private ExecuteResultAction failAction = ExecuteResultAction.CONTINUE;

    public Condition getQuery() {
        return query;
    }

    public void setQuery(final Condition query) {
        this.query = query;
    }

    public ExecuteResultAction getFailAction() {
        return failAction;
    }

    public void setFailAction(final ExecuteResultAction failAction) {
        this.failAction = failAction;
    }
}
