/*
 * Lets code mark any implementing track item as succeeded or failed.
 */
package org.jalvirix.updatesys.transport.exchange.track;

public interface SuccessInterface {
    public boolean isSuccess();

    public void setSuccess(boolean success);
}
