/*
 * Last-chance hook whose static fix method replaces the HTTP client inside both update clients.
 * These are the self-update client, read from the update manager by reflection, and the main
 * client from getClient. After that, fix shows the update window and runs a blocking update check.
 * fixClient builds an HttpClientImpl that uses the shared ProxySelector and logs through the
 * client it replaces. Its backend takes connect and read timeouts from the stored internet
 * connection settings, with a floor of five seconds. The new client is written into UpdateClient's
 * httpClient field by reflection, clearing the final modifier first when the field is final.
 * Failures in fix are logged, not thrown, so runInternal never raises LastChanceFailedException.
 */
package org.fenreto.update.lastchance.lastchances;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpBackend;
import org.jalvirix.updatesys.client.defaultimpl.http.HttpClientImpl;
import org.jalvirix.updatesys.client.lastchance.LastChanceFailedException;
import org.jalvirix.updatesys.client.lastchance.LastChanceInterface;
import org.jalvirix.utils.logging2.LogInterface;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.fenreto.update.ProxySelector;
import org.fenreto.update.SelfUpdateClient;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.launcher.SecondLevelLauncher;
import org.fenreto.updatev2.InternetConnectionSettings;

public class UpdaterBug4July2017 implements LastChanceInterface {

    @Override
    public void runInternal(Object... parameters) throws LastChanceFailedException {
        fix();
    }

    public static void fix() {
        try {
            Field f = UpdateManager.class.getDeclaredField("selfUpdateClient");
            f.setAccessible(true);

            final SelfUpdateClient selfUpdateClient = (SelfUpdateClient) f.get(SecondLevelLauncher.UPDATE_MANAGER);

            fixClient(selfUpdateClient);
            fixClient(SecondLevelLauncher.UPDATE_MANAGER.getClient());

            SecondLevelLauncher.UPDATE_MANAGER.setGuiVisible(true, true);
            SecondLevelLauncher.UPDATE_MANAGER.runUpdateCheck(false);
            SecondLevelLauncher.UPDATE_MANAGER.waitForUpdate();
        } catch (final Throwable e) {
            LoggerFactory.getDefaultLogger().log(e);
        }

    }

    protected static void fixClient(final UpdateClient client) throws NoSuchFieldException, IllegalAccessException {

        // Settings are loaded on each call and captured by the backend below, which reads its
        // timeouts from this object whenever they are asked for.
        final InternetConnectionSettings config = JsonConfig.create("cfg/org.fenreto.settings.InternetConnectionSettings", InternetConnectionSettings.class);
        final HttpClientImpl fixedClient = new HttpClientImpl(null) {
            {
                setProxySelector(ProxySelector.getInstance());
            }

            @Override
            public LogInterface getLogger() {
                return client.getLogger();
            }

            @Override
            protected HttpBackend createHTTPBackend() {
                return new HttpBackend(this) {

                    @Override
                    public int getConnectTimeout() {
                        // A configured 2000 ms gives 5000 ms; 20000 ms is used as is.
                        return Math.max(5 * 1000, config.getHttpConnectTimeout());
                    }

                    @Override
                    public int getReadTimeout() {
                        return Math.max(5 * 1000, config.getHttpReadTimeout());
                    }

                };
            }
        };

        Field f1 = UpdateClient.class.getDeclaredField("httpClient");
        if (Modifier.isFinal(f1.getModifiers())) {
            Field modifiers = Field.class.getDeclaredField("modifiers");
            modifiers.setAccessible(true);
            // Clears the FINAL bit in this Field object's own modifiers so the set call below is
            // not refused for a final field.
            modifiers.setInt(f1, f1.getModifiers() & ~Modifier.FINAL);
            f1.setAccessible(true);
        } else {
            f1.setAccessible(true);
        }
        f1.set(client, fixedClient);
    }

}
