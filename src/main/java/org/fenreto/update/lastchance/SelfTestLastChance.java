package org.fenreto.update.lastchance;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.utils.Application;

/**
 * Loaded from the downloaded jar and expects the LastChanceManager as its first parameter. It sets
 * the flag only if FenreTo.jar exists.
 */
public class SelfTestLastChance implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        try {
            if (!Application.getResource("FenreTo.jar").exists()) {
                throw new LastChanceFailedException(Application.getResource("FenreTo.jar") + " is missing");
            }
            ((LastChanceManager) parameters[0]).setSelfTestLastChanceFlag(true);
        } catch (LastChanceFailedException e) {
            throw e;
        } catch (Throwable e) {
            // Any other error, such as a wrong parameter type, becomes a
            // LastChanceFailedException.
            throw new LastChanceFailedException(e);
        }
    }

}
