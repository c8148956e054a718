/*
 * Base type that exposes a ResponseStatus; the other response interfaces extend it, directly or
 * through a parent.
 */
package org.jalvirix.updatesys.transport.exchange.interfaces;

import org.jalvirix.updatesys.transport.exchange.ResponseStatus;

public interface ServerResponseInterface {
    public ResponseStatus getStatus();
}
