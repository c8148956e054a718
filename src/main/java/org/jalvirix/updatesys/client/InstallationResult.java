/*
 * Records when an installation reached each of its phases, as times from
 * Time.systemIndependentCurrentJVMTimeMillis. Every reached method stores the time only while its
 * field is zero or less, so the first call wins and repeats change nothing. Every getter returns 0
 * until its phase is reached. Which fields are non-zero after a failure shows how far the
 * installation got.
 */
package org.jalvirix.updatesys.client;

import org.jalvirix.utils.Time;

/**
 * Timings can be used to determine the latest state of the installation before an exception was thrown.
 * 
 *
 */
public class InstallationResult {

    /**
     * @return the revertedOnExceptionTime
     */
    public long getRevertedOnExceptionTime() {
        return revertedOnExceptionTime;
    }

    public void reachedRevertedOnExceptionTime() {
        if (revertedOnExceptionTime <= 0) {
            this.revertedOnExceptionTime = Time.systemIndependentCurrentJVMTimeMillis();

        }
    }

    /**
     * @return the installedPackageTime
     */
    public long getInstalledPackageTime() {
        return installedPackageTime;
    }

    public void reachedInstalledPackageTime() {
        if (installedPackageTime <= 0) {
            this.installedPackageTime = Time.systemIndependentCurrentJVMTimeMillis();

        }
    }

    /**
     * @return the installedExtensionsTime
     */
    public long getInstalledExtensionsTime() {
        return installedExtensionsTime;
    }

    public void reachedInstalledExtensionsTime() {
        if (installedExtensionsTime <= 0) {
            this.installedExtensionsTime = Time.systemIndependentCurrentJVMTimeMillis();
        }
    }

    public long getInstalledClientOptionsTime() {
        return installedClientOptionsTime;
    }

    public void reachedInstalledClientOptionsTime() {
        if (installedClientOptionsTime <= 0) {
            this.installedClientOptionsTime = Time.systemIndependentCurrentJVMTimeMillis();
        }
    }

    /**
     * @return the initRevertTime
     */
    public long getInitRevertTime() {
        return initRevertTime;
    }

    public void reachedInitRevertTime() {
        if (initRevertTime <= 0) {
            this.initRevertTime = Time.systemIndependentCurrentJVMTimeMillis();

        }
    }

    /**
     * @return the startTime
     */
    public long getStartTime() {
        return startTime;
    }

    public void reachedStartTime() {
        if (startTime <= 0) {
            this.startTime = Time.systemIndependentCurrentJVMTimeMillis();
        }
    }

    /**
     * @return the stopTime
     */
    public long getStopTime() {
        return stopTime;
    }

    public void reachedStopTime() {
        // As with the other reached methods, calling this again later does not move the stop time.
        if (stopTime <= 0) {
            this.stopTime = Time.systemIndependentCurrentJVMTimeMillis();
        }
    }

    /**
     * Zero means not reached. Once both are set, stopTime minus startTime is the time elapsed
     * between the two calls.
     */
    private long startTime                  = 0l;
    private long initRevertTime             = 0l;
    private long installedPackageTime       = 0l;
    private long installedExtensionsTime    = 0l;
    private long revertedOnExceptionTime    = 0l;
    private long installedClientOptionsTime = 0l;
    private long stopTime                   = 0l;

}
