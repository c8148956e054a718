/*
 * Storable holder for three long timing values exchanged in a time synchronisation reply: a
 * connect time, a payload read offset and a send offset. Values are only stored and returned;
 * nothing is computed here.
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;

public class TimeSyncResponse implements Storable {
    public static final TypeRef<TimeSyncResponse> TYPE = new TypeRef<TimeSyncResponse>(TimeSyncResponse.class) {
    };
    /**
     * All three fields default to 0, including connectTime, which has no initializer but is a
     * long.
     */
    private long                                  sendOffset        = 0;
    private long                                  payloadReadOffset = 0;
    private long                                  connectTime;

    public long getSendOffset() {
        return this.sendOffset;
    }

    /**
     * Stores its argument as sendOffset despite the parameter name.
     */
    public void setSendOffset(final long answerDuration) {
        this.sendOffset = answerDuration;
    }

    /**
     * No-argument constructor leaves all values at 0 for the storage layer to fill.
     */
    public TimeSyncResponse() {
    }

    /**
     * @param connectTime
     * @param payloadReadOffset
     * @param sendOffset
     */
    public TimeSyncResponse(final long connectTime, final long payloadReadOffset, final long sendOffset) {
        this.connectTime = connectTime;
        this.payloadReadOffset = payloadReadOffset;
        this.sendOffset = sendOffset;
    }

    public long getPayloadReadOffset() {
        return this.payloadReadOffset;
    }

    public void setPayloadReadOffset(final long payloadReadOffset) {
        this.payloadReadOffset = payloadReadOffset;
    }

    /**
     * @return the connectTime
     */
    public long getConnectTime() {
        return this.connectTime;
    }

    /**
     * @param connectTime
     */
    public void setConnectTime(final long connectTime) {
        this.connectTime = connectTime;

    }
}
