/*
 * One rule in Exec.resultMapping. It pairs a condition query with the action to trigger when the
 * query resolves to true, plus an optional localized message shown to the user on an execution
 * error. The annotations require action and query to be non-null, while message has no validation.
 * Queries are written against ExecuteResultMatcher fields, so the example {"exitcode":0} tests
 * that matcher's exitcode value.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.moncompare.Condition;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.StorableDoc;
import org.jalvirix.storage.StorableExample;
import org.jalvirix.storage.StorableSee;
import org.jalvirix.storage.StorableValidateCondition;
import org.jalvirix.txtresource.LocaleMap;
import org.jalvirix.updatesys.transport.exchange.setup.ExecuteResultAction;

@StorableDoc("Mapping entry to trigger actions after executing an external process")
public class ExecuteResultMapping implements Storable {
    @StorableDoc("The action to trigger.")
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null and enum type of ExitCodeAction")
    private ExecuteResultAction           action;
    /**
     * ExecuteResultMatcher.exitcode is a Long and is null when the process has no exit code. A
     * query on exitcode therefore meets a null value for such runs.
     */
    @StorableDoc("If the query resolves to true, action will get triggered")
    @StorableValidateCondition(value = "{§ne:null}", description = "Must not be null and a valid condition query ")
    @StorableSee(ExecuteResultMatcher.class)
    @StorableExample("{\"exitcode\":0}")
    private Condition query;

    @StorableDoc("The error message that will be shown to the user in case of an execution error.")
    @StorableExample("{\"en\":\"Not enough disk space. Please ensure to have 100mb of free disk space.\"}")
    private LocaleMap  message;

    /**
     * @return the query
     */
    public Condition getQuery() {
        return query;
    }

    /**
     * @param query
     *            the query to set
     */
    public void setQuery(final Condition query) {
        // Stored as given. The non-null rules in the field annotations are not enforced by this
        // setter or by setAction.
        this.query = query;
    }

    /**
     * @return the message
     */
    public LocaleMap getMessage() {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(final LocaleMap message) {
        this.message = message;
    }

    /**
     * @return the action
     */
    public ExecuteResultAction getAction() {
        return action;
    }

    /**
     * @param action
     *            the action to set
     */
    public void setAction(final ExecuteResultAction action) {
        // A null action is accepted here even though the field annotation requires a value.
        this.action = action;
    }
}
