/*
 * Builds the Windows list of candidate service folders from registry values and fixed locations
 * under both Program Files folders. Registry folders are searched for versioned subfolders first,
 * then fixed names under the 64-bit folder, then versioned subfolders of ConnectServices and fixed
 * names under the 32-bit folder. The base class keeps this order and prefers the earlier candidate
 * on equal versions, so reordering these lines changes which installation wins a tie.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.utils.Regex;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.os.DesktopSupportWindows;
import org.jalvirix.utils.processes.ProcessBuilderFactory;
import org.jalvirix.utils.processes.ProcessOutput;

public class ConnectServiceWindowsImpl extends ConnectService {
    @Override
    public ArrayList<File> getPossibleInstallationDirectories() {
        final ArrayList<File> directories = new ArrayList<File>();
        // Each registry value is treated as a parent whose versioned subfolders become candidates;
        // the registry folder itself is not added.
        final List<String> installDirsFromRegistry = readInstallDirectoryFromRegistry();
        LogV3.I().getDefaultLogger().info("Search Service Installation in (registry):" + installDirsFromRegistry);
        if (installDirsFromRegistry != null && installDirsFromRegistry.size() > 0) {
            for (String installDirFromRegistry : installDirsFromRegistry) {
                if (installDirFromRegistry != null) {
                    collect(new File(installDirFromRegistry), directories);
                }
            }
        }
        final String pfx8664 = DesktopSupportWindows.getProgramFiles(null);
        if (StringUtils.isNotEmpty(pfx8664)) {
            add(new File(pfx8664, "AppWork/ConnectService"), directories);
            add(new File(pfx8664, "ConnectService"), directories);
            add(new File(pfx8664, "Connect Service"), directories);
        }
        final String pfx86 = DesktopSupportWindows.get32BitProgramFiles(null);
        if (StringUtils.isNotEmpty(pfx86)) {
            // versioned installation folders below ConnectServices
            collect(new File(pfx86, "ConnectServices"), directories);
            add(new File(pfx86, "AppWork/ConnectService"), directories);
            add(new File(pfx86, "Connect Service"), directories);
            add(new File(pfx86, "ConnectService"), directories);
        }
        add(new File(pfx86, "KTM/ConnectService"), directories);
        add(new File(pfx8664, "KTM/ConnectService"), directories);
        return directories;
    }

    protected List<String> readInstallDirectoryFromRegistry() {
        final ArrayList<String> ret = new ArrayList<String>();
        ProcessOutput result = null;
        try {
            // Tries three registry views in turn: the 32-bit view via /reg:32, the WOW6432Node
            // key, then the plain key. Each later query runs only when the previous one returned a
            // non-zero exit code.
            result = ProcessBuilderFactory.runCommand("reg", "query", "HKLM\\Software\\AppWork\\Connect", "/reg:32", "/v", "Directory");
            if (result.getExitCode() != 0) {
                result = ProcessBuilderFactory.runCommand("reg", "query", "HKLM\\Software\\WOW6432Node\\AppWork\\Connect", "/v", "Directory");
            }
            if (result.getExitCode() != 0) {
                result = ProcessBuilderFactory.runCommand("reg", "query", "HKLM\\Software\\AppWork\\Connect", "/v", "Directory");
            }
        } catch (final Throwable e) {
            LogV3.I().getDefaultLogger().log(e);
        }
        if (result != null) {
            // Takes the text after REG_SZ on the Directory line without trailing whitespace; if
            // nothing matches, nothing is added.
            String directory = new Regex(result.getStdOutString(), ".*Directory\\s+REG_SZ\\s+(.*?)\\s*$").getMatch(0);
            if (StringUtils.isNotEmpty(directory)) {
                ret.add(directory);
            }
        }
        // additionally query the registry via wmic
        try {
            // Regardless of the reg result, the same value is read through WMI's StdRegProv, first
            // under WOW6432Node and then under the plain key, with each failure only logged.
            result = ProcessBuilderFactory.runCommand("wmic", "/namespace:\\\\root\\default", "class", "stdregprov", "call", "GetStringValue", "sSubKeyName=SOFTWARE\\WOW6432Node\\AppWork\\Connect", "sValueName=Directory");
            // Captures the sValue text up to a quote or semicolon; doubled backslashes are then
            // collapsed to single ones, and the path is added only if not already present.
            String directory = new Regex(result.getStdOutString(), ".*sValue\\s*=\\s*\"?([^\";]+)\"?;.*").getMatch(0);
            if (StringUtils.isNotEmpty(directory)) {
                directory = directory.replace("\\\\", "\\");
                if (!ret.contains(directory)) {
                    ret.add(directory);
                }
            }
        } catch (final Throwable e) {
            LogV3.I().getDefaultLogger().log(e);
        }
        try {
            result = ProcessBuilderFactory.runCommand("wmic", "/namespace:\\\\root\\default", "class", "stdregprov", "call", "GetStringValue", "sSubKeyName=SOFTWARE\\AppWork\\Connect", "sValueName=Directory");
            String directory = new Regex(result.getStdOutString(), ".*sValue\\s*=\\s*\"?([^\";]+)\"?;.*").getMatch(0);
            if (StringUtils.isNotEmpty(directory)) {
                directory = directory.replace("\\\\", "\\");
                if (!ret.contains(directory)) {
                    ret.add(directory);
                }
            }
        } catch (final Throwable e) {
            LogV3.I().getDefaultLogger().log(e);
        }
        return ret;
    }
}
