/*
 * Produces a HardwareInfoStorable on demand; build() may be interrupted.
 */
package org.jalvirix.updatesys.client.iid;

import org.jalvirix.updatesys.transport.exchange.track.HardwareInfoStorable;

public interface HardwareIDGeneratorInterface {
    public HardwareInfoStorable build() throws InterruptedException;
}
