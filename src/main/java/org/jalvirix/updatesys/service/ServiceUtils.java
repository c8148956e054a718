/*
 * Picks one ConnectService implementation when the class loads and exposes it through static
 * helpers. A class named by the CONNECT_SERVICE_CLASS system property takes priority; otherwise
 * Windows gets ConnectServiceWindowsImpl and every other OS family gets DummyConnectService. The
 * lookup wrappers forward to that instance and turn any Throwable into an empty list or null, so
 * callers see no exceptions. validateConnectServicePackage is separate: it checks a package file
 * on disk and reports every failure as a CSValidationException.
 */
package org.jalvirix.updatesys.service;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.utils.os.CrossSystem;
import org.jalvirix.utils.zip.ZipIOReader;

/**
 * Util class for working with the Connect service.
 * 
 *
 */
public class ServiceUtils {
    /**
     * Name of the system property read once in the static initializer; its value must be a fully
     * qualified class with a no-argument constructor that implements ConnectService.
     */
    public final static String CONNECT_SERVICE_CLASS = "CONNECT_SERVICE_CLASS";
    private static ConnectService  CONNECTSERVICE;

    static {
        // If the named class cannot be found or instantiated, the WTFException aborts class
        // initialization, so this class becomes unusable rather than falling back to OS detection.
        final String cls = System.getProperty(CONNECT_SERVICE_CLASS);
        if (cls != null) {
            try {
                CONNECTSERVICE = (ConnectService) Class.forName(cls).newInstance();
            } catch (InstantiationException e) {
                throw new WTFException(e);
            } catch (IllegalAccessException e) {
                throw new WTFException(e);
            } catch (ClassNotFoundException e) {
                throw new WTFException(e);
            }
        }
        if (CONNECTSERVICE == null) {

            switch (CrossSystem.getOSFamily()) {
            case WINDOWS:
                CONNECTSERVICE = new ConnectServiceWindowsImpl();
                break;
            default:
                CONNECTSERVICE = new DummyConnectService();
                break;
            }
        }
    }

    public static ConnectService getConnectService() {
        return CONNECTSERVICE;
    }

    /**
     * @see ConnectService#getInstallations()
     */
    public static List<ServiceInstallation> getInstallations() {
        // Catching Throwable, Errors included, means an empty list can mean either nothing
        // installed or a failed lookup.
        try {
            return getConnectService().getInstallations();
        } catch (Throwable e) {
            return new ArrayList<ServiceInstallation>(0);
        }
    }

    /**
     * @see ConnectService#getRunningServiceInstallation()
     */
    public static ServiceInstallation getRunningServiceInstallation() {
        // null likewise covers both no running installation and a failure.
        try {
            return getConnectService().getRunningServiceInstallation();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * @see ConnectService#getPossibleInstallationDirectories()
     */
    public static List<File> getPossibleInstallationDirectories() {
        try {

            return getConnectService().getPossibleInstallationDirectories();
        } catch (Throwable e) {
            return new ArrayList<File>(0);
        }

    }

    /**
     * @see ConnectService#getInstallation(File, boolean)
     * @param folder
     * @param validRunningInstallationsOnly
     */
    public static ServiceInstallation getInstallation(File folder, boolean validRunningInstallationsOnly) {
        // Returns null both when the folder holds no matching installation and when the lookup
        // fails.
        try {
            return getConnectService().getInstallation(folder, validRunningInstallationsOnly);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Carries either a readable reason or the wrapped cause of a failed package check.
     */
    public static class CSValidationException extends Exception {
        public CSValidationException(Throwable e) {
            super(e);
        }

        public CSValidationException(String string) {
            super(string);
        }
    }

    /**
     * Checks if the Service packages have the expected structure.
     * 
     * @throws CSValidationException
     */
    public static void validateConnectServicePackage(File packagePath) throws CSValidationException {
        try {
            // Checks run cheapest first, so the zip is only opened once the file, its extension
            // and its signature file are found; for example "pkg.ZIP" passes because the name is
            // lower-cased with Locale.ROOT, and its signature is expected at the absolute path
            // plus ".signature".
            if (packagePath == null || !packagePath.isFile()) {
                throw new CSValidationException(packagePath + " does not exist");
            }
            if (!packagePath.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                throw new CSValidationException("no *.zip extension!");
            }

            File sigFile = new File(packagePath.getAbsolutePath() + ".signature");

            if (!sigFile.exists()) {
                throw new CSValidationException("Signature missing: " + sigFile);
            }

            final ZipIOReader read = new ZipIOReader(packagePath);

            // The finally block closes the reader even when a check below throws.
            try {
                if (read.getZipFile("launch.bat") == null) {
                    throw new CSValidationException("no " + packagePath.getName() + "!launch.bat found!");
                }

                // A non-positive size is rejected, so an entry that exists but has no content
                // still fails.
                if (read.getZipFile("launch.bat").getSize() <= 0) {
                    throw new CSValidationException("" + packagePath.getName() + "!launch.bat is empty!");
                }
            } finally {
                read.close();
            }

        } catch (CSValidationException e) {
            // Validation errors are rethrown unchanged so they are not wrapped twice; anything
            // else, such as an I/O error from opening the zip, gets wrapped.
            throw e;
        } catch (Throwable e) {
            throw new CSValidationException(e);
        }
    }

}
