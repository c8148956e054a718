/*
 * Called by JobRequest.onResponse after it stores the answer.
 */
package org.jalvirix.updatesys.transport.exchange.batch;

public interface JobResponseCallback {

    void onResponse(JobRequest jobRequest);

}
