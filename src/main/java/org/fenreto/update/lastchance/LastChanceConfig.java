/*
 * Persisted settings that count consecutive last-chance runs failing for lack of a connection,
 * starting at zero.
 */
package org.fenreto.update.lastchance;

import org.jalvirix.storage.config.ConfigInterface;
import org.jalvirix.storage.config.annotations.DefaultIntValue;

public interface LastChanceConfig extends ConfigInterface {

    @DefaultIntValue(0)
    public int getNoConnectionCounter();

    public void setNoConnectionCounter(int i);

}
