/*
 * Flags a revision can carry, each with a short code in abr; MANDATORY uses "M".
 */
package org.jalvirix.updatesys.transport.exchange;

import org.jalvirix.remoteapi.annotations.ApiDoc;

public enum UpdateFlag {
    /**
     * Revision is mandatory
     */

    @ApiDoc("Revision is mandatory")
    MANDATORY("M");

    private UpdateFlag(String shortS) {
        this.abr = shortS;
    }

    /**
     * The abr.
     */
    public final String abr;
}
