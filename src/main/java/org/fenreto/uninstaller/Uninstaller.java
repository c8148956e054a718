/*
 * Builds an update client from the setup config stored under the application's resources and hands
 * it to the update library's uninstall runner in uninstall mode. Any exception along the way is
 * logged rather than propagated, so run() returns normally either way.
 */
package org.fenreto.uninstaller;

import org.fenreto.update.JDUpdateClient;
import org.fenreto.update.PathBuilderImpl;
import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.PathBuilder;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.defaultimpl.DefaultImplBuilder;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions;
import org.jalvirix.updatesys.client.uninstall.UninstallOptions.UninstallMode;
import org.jalvirix.updatesys.client.uninstall.UninstallRunner;
import org.jalvirix.utils.Application;

public class Uninstaller {

    /**
     * Uninstalls the application in the program's root as the uninstall info of its setup
     * (cfg/updateclient/Setup) says; errors are logged.
     */
    public static void run() {
        try {
            final Setup setup = JsonConfig.create(Application.getResource("cfg/updateclient/Setup").getAbsolutePath(), Setup.class);
            // The anonymous builder keeps the library defaults except for the path builder, which
            // is replaced with this program's own implementation bound to the new client.
            final JDUpdateClient client = new JDUpdateClient(setup, new DefaultImplBuilder() {
                @Override
                public PathBuilder createPathbuilder(UpdateClient updateClient) {
                    return new PathBuilderImpl(updateClient);
                }
            });
            UninstallRunner.run(client, new UninstallOptions(UninstallMode.UNINSTALL));
        } catch (Exception e) {
            LogV3.defaultLogger().log(e);
        }
    }

}
