/*
 * Contract for objects that carry an integer starting revision, which can be written and read.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public interface FromRevisionInterface {

    void setFromRevision(int fromRevision);

    int getFromRevision();

}
