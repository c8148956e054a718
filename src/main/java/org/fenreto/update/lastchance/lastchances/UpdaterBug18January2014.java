/*
 * Last-chance hook that starts a background thread and returns at once. The thread sleeps 15
 * minutes, reads the update manager from SecondLevelLauncher's static field by reflection, and
 * calls the client's public no-argument readSuperRevision method by reflection. If the returned
 * revision lies from 1972 up to 1991 inclusive, it asks RestartController for an asynchronous
 * forced restart with the -forceupdate switch. Errors, including a missing method or an
 * interrupted sleep, are only printed.
 */
package org.fenreto.update.lastchance.lastchances;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.fenreto.updatev2.ForcedRestartRequest;
import org.fenreto.updatev2.RestartController;

public class UpdaterBug18January2014 implements LastChanceInterface {

    @Override
    public void runInternal(final Object... parameters) throws LastChanceFailedException {
        new Thread() {
            @Override
            public void run() {
                try {
                    System.out.println("Start Last Chance");
                    // 15 * 60 * 1000 gives 900000 ms; the l suffix makes the product a long.
                    Thread.sleep(15 * 60 * 1000l);
                    // parameters[0] must be a LastChanceManager, otherwise the cast throws and the
                    // thread ends after printing the error.
                    LastChanceManager manager = (LastChanceManager) parameters[0];

                    Field f = SecondLevelLauncher.class.getDeclaredField("UPDATE_MANAGER");
                    f.setAccessible(true);
                    final UpdateManager handler = (UpdateManager) f.get(null);

                    System.out.println(" Set handler null");

                    Method m = handler.getClient().getClass().getMethod("readSuperRevision");

                    int rev = (Integer) m.invoke(handler.getClient());

                    System.out.println("Revision: " + rev);
                    if (rev >= 1972 && rev < 1992) {

                        System.out.println(" Restart");
                        RestartController.getInstance().asyncRestart(new ForcedRestartRequest("-forceupdate"));

                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

}
