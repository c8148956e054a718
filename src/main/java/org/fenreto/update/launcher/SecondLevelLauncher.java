/*
 * Stores the raw arguments for later restarts, lowercases a copy to find switches, and loads the
 * Setup from cfg/updateclient/Setup under the root folder. In self-test mode it runs SelfTest and
 * returns. Otherwise it handles the after-self-update and self-update-error switches, shows the
 * GUI, runs one update pass and waits for it. In install-on-exit mode with a display, it then
 * exits once the bubble is hidden. Any exception is logged and shown in a dialog.
 */
package org.fenreto.update.launcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.Setup;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.fenreto.update.DialogHook;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.locale.T;
import org.fenreto.updatev2.RestartController;

/**
 * Reads the switches, creates the update manager and runs the updater.
 */
public class SecondLevelLauncher {
    /**
     * Static so that RestartController can reach the manager; it stays null until runMain creates
     * it.
     */
    public static UpdateManager UPDATE_MANAGER;

    public static void runMain(String[] args) {
        RestartController.getInstance().setStartArguments(args);
        // matched ignoring case, as RestartController filters them; their values are read from args
        final List<String> switches = new ArrayList<String>();
        for (String arg : args) {
            switches.add(arg.toLowerCase(Locale.ROOT));
        }
        // The lowercased list has the same order as args, so its index also points into args;
        // "-selftest A B" passes A to SelfTest and uses B as the root folder.
        final int selfTest = switches.indexOf("-" + CommandSwitchConstants.SELFTEST);
        try {
            // the self test runs in the new updater's folder, but checks with the setup of the application it updates
            final File root = selfTest >= 0 ? new File(args[selfTest + 2]) : Application.getResource("");
            final Setup setup = JsonConfig.create(new File(root, "cfg/updateclient/Setup").getAbsolutePath(), Setup.class);
            final boolean installOnExit = switches.contains("-" + CommandSwitchConstants.UPDATE);
            UPDATE_MANAGER = new UpdateManager(setup, installOnExit);
            if (selfTest >= 0) {
                UPDATE_MANAGER.getClient().setSelfTestProcess(true);
                new SelfTest(UPDATE_MANAGER, root, args[selfTest + 1]).run();
                return;
            }
            if (switches.contains("-" + CommandSwitchConstants.AFTER_SELF_UPDATE)) {
                UPDATE_MANAGER.onSelfUpdateSuccessful();
            }
            final int selfUpdateError = switches.indexOf("-" + CommandSwitchConstants.SELFUPDATE_ERROR);
            // The bounds check ignores a trailing -selfupdateerror that has no value.
            if (selfUpdateError >= 0 && selfUpdateError + 1 < args.length) {
                UPDATE_MANAGER.onSelfUpdateError(args[selfUpdateError + 1]);
            }
            // The GUI is shown before the pass starts, so its first status text is visible.
            UPDATE_MANAGER.setGuiVisible(true, true);
            UPDATE_MANAGER.runUpdateCheck(false);
            // Blocks this thread until the update thread ends.
            UPDATE_MANAGER.waitForUpdate();
            if (installOnExit && !Application.isHeadless()) {
                UPDATE_MANAGER.exitWhenGuiHidden();
            }
        } catch (Exception e) {
            LoggerFactory.getDefaultLogger().log(e);
            DialogHook.showExceptionDialog(0, T.T.error_last_chance_title(), e.getMessage(), e);
        }
    }
}
