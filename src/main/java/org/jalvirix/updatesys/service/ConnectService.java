/*
 * Locates local installations of a helper service, each a folder holding http.port and
 * access.token files, and picks the one reporting the highest version. Subclasses list candidate
 * folders in getPossibleInstallationDirectories, typically built with add and collect.
 * getInstallations turns those folders into validated ServiceInstallation objects without
 * duplicates, and getRunningServiceInstallation queries each one over HTTP and returns the newest.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;

public abstract class ConnectService {
    public abstract List<File> getPossibleInstallationDirectories();

    /**
     * Candidate order is kept; the set drops repeats, which ServiceInstallation equality judges by
     * port and directory alone.
     */
    public List<ServiceInstallation> getInstallations() {
        final ArrayList<ServiceInstallation> ret = new ArrayList<ServiceInstallation>();
        final HashSet<ServiceInstallation> set = new HashSet<ServiceInstallation>();
        final List<File> directories = getPossibleInstallationDirectories();
        for (final File installDir : directories) {
            LogV3.I().getDefaultLogger().info("Search Service in " + installDir);
            final ServiceInstallation i = getInstallation(installDir, true);
            if (i != null && set.add(i)) {
                LogV3.I().getDefaultLogger().info("Found " + i);
                ret.add(i);
            }
        }
        return ret;
    }

    /**
     * Skips paths that do not exist or are already listed, so adding the same File twice keeps one
     * entry.
     */
    protected void add(File dir, ArrayList<File> directories) {
        if (!dir.exists()) {
            return;
        }
        if (!directories.contains(dir)) {
            LogV3.I().getDefaultLogger().info("Possible Service Installation: " + dir);
            directories.add(dir);
        }
    }

    /**
     * Adds each direct subfolder whose whole name matches either versioned pattern, such as v.42
     * or v.42_3; the port and token files are checked later, in getInstallation.
     */
    protected void collect(File dir, ArrayList<File> directories) {
        if (dir == null || !dir.exists()) {
            return;
        }
        for (final File d : dir.listFiles(new FileFilter() {
            @SuppressWarnings("deprecation")
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && (pathname.getName().matches(ServiceInstallation.FOLDER_NAME_FORMATED) || pathname.getName().matches(ServiceInstallation.FOLDERNAME_OLD));
            }
        })) {
            add(d, directories);
        }
    }

    @SuppressWarnings("resource")
    public ServiceInstallation getInstallation(final File installDir, boolean validate) {
        final File portFile = new File(installDir, "http.port");
        final File accessTokenFile = new File(installDir, "access.token");
        if (validate && (!portFile.exists() || !accessTokenFile.exists())) {
            LogV3.I().getDefaultLogger().info(installDir + " Port: " + portFile.exists() + " Token: " + accessTokenFile.exists());
            return null;
        }
        int port = -1;
        String accessToken = null;
        try {
            port = portFile.exists() ? Integer.parseInt(IO.readFileToTrimmedString(portFile)) : -1;
        } catch (final Throwable e) {
            LogV3.I().getDefaultLogger().log(e);
        }
        try {
            accessToken = accessTokenFile.exists() ? IO.readFileToTrimmedString(accessTokenFile) : null;
        } catch (final Throwable e) {
            LogV3.I().getDefaultLogger().log(e);
        }
        LogV3.I().getDefaultLogger().info(installDir + " AToken: " + StringUtils.isNotEmpty(accessToken) + "; port: " + port);
        if (validate && (port <= 0 || !StringUtils.isNotEmpty(accessToken))) {
            LogV3.I().getDefaultLogger().info(installDir + " Port: " + port + " Token: " + StringUtils.isNotEmpty(accessToken));
            return null;
        }
        return new ServiceInstallation(port, accessToken, installDir);
    }

    /**
     * Loads each version and replaces the pick only on a strictly higher one, so a tie or all
     * versions at -1 leaves the earliest candidate. Any exception, or finding no installations,
     * yields null.
     */
    public ServiceInstallation getRunningServiceInstallation() {
        try {
            final List<ServiceInstallation> installations = getInstallations();
            if (installations == null) {
                return null;
            }
            ServiceInstallation highest = null;
            for (final ServiceInstallation inst : installations) {
                inst.loadVersion();
                if (highest == null || inst.getVersion() > highest.getVersion()) {
                    highest = inst;
                }
            }
            return highest;
        } catch (final Throwable e) {
            return null;
        }
    }
}
