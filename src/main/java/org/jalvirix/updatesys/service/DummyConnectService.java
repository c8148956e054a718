/*
 * Stands in where no service discovery applies: it reports no candidate folders, no installations
 * and no running installation, so callers get empty lists or null.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DummyConnectService extends ConnectService {
    @Override
    public List<ServiceInstallation> getInstallations() {
        return new ArrayList<ServiceInstallation>(0);
    }

    @Override
    public List<File> getPossibleInstallationDirectories() {
        return new ArrayList<File>(0);
    }

    @Override
    public ServiceInstallation getRunningServiceInstallation() {
        return null;
    }
}
