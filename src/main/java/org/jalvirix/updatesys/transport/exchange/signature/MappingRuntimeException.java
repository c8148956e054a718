/*
 * Unchecked exception that carries another failure as its cause.
 */
package org.jalvirix.updatesys.transport.exchange.signature;

public class MappingRuntimeException extends RuntimeException {

    public MappingRuntimeException(Throwable e) {
        super(e);
    }

}
