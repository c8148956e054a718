package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.updatesys.transport.exchange.interfaces.ServerResponseInterface;

/**
 * The server asks the client to update itself first. The answer carries no data, so one instance
 * serves every request.
 */
public class SelfUpdateResponse implements ServerResponseInterface {
    private static final SelfUpdateResponse INSTANCE = new SelfUpdateResponse();

    public static SelfUpdateResponse getInstance() {
        return INSTANCE;
    }

    private SelfUpdateResponse() {
    }

    @Override
    public ResponseStatus getStatus() {
        return ResponseStatus.SELFUPDATE;
    }
}
