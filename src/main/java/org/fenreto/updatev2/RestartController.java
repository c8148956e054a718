package org.fenreto.updatev2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jalvirix.shutdown.ShutdownController;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.logging2.extmanager.LoggerFactory;
import org.fenreto.update.launcher.CommandSwitchConstants;
import org.fenreto.update.launcher.SecondLevelLauncher;

/**
 * Knows the arguments the updater was started with and starts it again with them.
 */
public class RestartController {
    private static final RestartController INSTANCE        = new RestartController();
    private volatile String[]              startArguments = new String[0];

    public static RestartController getInstance() {
        return INSTANCE;
    }

    public void setStartArguments(String[] args) {
        startArguments = args == null ? new String[0] : args.clone();
    }

    /**
     * The start arguments without the switches that only concern one start: -selftest with its two
     * values, -selfupdateerror with its value, and -afterupdate.
     */
    public List<String> getFilteredRestartParameters() {
        final List<String> ret = new ArrayList<String>();
        final List<String> args = Arrays.asList(startArguments);
        for (int i = 0; i < args.size(); i++) {
            final String arg = args.get(i);
            if (arg.equalsIgnoreCase("-" + CommandSwitchConstants.SELFTEST)) {
                i += 2;
            } else if (arg.equalsIgnoreCase("-" + CommandSwitchConstants.SELFUPDATE_ERROR)) {
                i += 1;
            } else if (!arg.equalsIgnoreCase("-" + CommandSwitchConstants.AFTER_SELF_UPDATE)) {
                ret.add(arg);
            }
        }
        return ret;
    }

    public boolean isRestartEnabled() {
        for (String arg : getFilteredRestartParameters()) {
            if (arg.equalsIgnoreCase("-norestart")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Starts the updater again with the filtered start arguments and the request's own, unless
     * -norestart was given, then asks for the shutdown of this process.
     */
    public void asyncRestart(final ForcedRestartRequest request) {
        new Thread("AsyncRestart") {
            @Override
            public void run() {
                try {
                    if (isRestartEnabled()) {
                        final List<String> args = getFilteredRestartParameters();
                        args.addAll(Arrays.asList(request.getArguments()));
                        final File jar = Application.getResource(SecondLevelLauncher.UPDATE_MANAGER.getJarName());
                        SecondLevelLauncher.UPDATE_MANAGER.start(jar.getParentFile(), jar, args.toArray(new String[0]));
                    }
                    ShutdownController.getInstance().requestShutdown(request);
                } catch (IOException e) {
                    LoggerFactory.getDefaultLogger().log(e);
                }
            }
        }.start();
    }
}
