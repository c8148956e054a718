// Stand-in for the connect service's installation lookup on this machine: the ConnectService that CONNECT_SERVICE_CLASS names.
package org.fenreto.standin.connect;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.updatesys.service.ConnectService;

/**
 * Looks for installations of StandInConnectServer in the folder that the system property connectservice.dir names
 * and in its versioned subfolders (v.N); ConnectService takes those that hold http.port and access.token.
 */
public class StandInConnectService extends ConnectService {
    public static final String DIR_PROPERTY = "connectservice.dir";

    @Override
    public List<File> getPossibleInstallationDirectories() {
        final ArrayList<File> ret = new ArrayList<File>();
        final String dir = System.getProperty(DIR_PROPERTY);
        if (dir != null) {
            add(new File(dir), ret);
            collect(new File(dir), ret);
        }
        return ret;
    }
}
