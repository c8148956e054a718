/*
 * Validates a freshly installed updater jar and then swaps it into place. run copies optional
 * look-and-feel jars, clears a poll file, and runs the last-chance self test on a
 * LastChanceManager thread. On success, onSelfTestOK writes OK to the poll file and waits until
 * the file is deleted and the target jar can be opened for writing. It then backs up the target
 * jar and its rev file, copies in the running jar and rev, and checks MD5 hashes, restoring the
 * backups when they differ. On failure the poll file receives FAILED plus a reason. File helpers
 * retry rename, copy and delete until a Timeout expires, and run ends by exiting the JVM.
 */
package org.fenreto.update.launcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jalvirix.utils.Application;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.Hash;
import org.jalvirix.utils.IO;
import org.jalvirix.utils.StringUtils;
import org.jalvirix.utils.logging2.LogSink;
import org.jalvirix.utils.logging2.LogSource;
import org.fenreto.logging.LogController;
import org.fenreto.update.SelfUpdateException;
import org.fenreto.update.UpdateManager;
import org.fenreto.update.lastchance.LastChanceManager;
import org.fenreto.update.locale.T;

public class SelfTest {
    private final UpdateManager updManager;
    /**
     * Handshake file: the OK or FAILED result is written here, and both result paths then poll
     * until someone deletes it.
     */
    private final File          pollFile;
    /**
     * Target jar under root that is replaced after a successful test and restarted afterwards.
     */
    private final File          fenretoJar;
    private final LogSource     logger = LogController.getInstance().getLogger(SelfTest.class.getName());

    public SelfTest(UpdateManager updManager, File root, String relPath) {
        this.updManager = updManager;
        pollFile = new File(root, relPath);
        fenretoJar = new File(root, updManager.getJarName());
    }

    public void run() {

        // Failures of these copies are logged and never stop the self test.
        copyOptionalLAf("libs/laf/synthetica.jar");
        copyOptionalLAf("libs/laf/syntheticaJDCustom.jar");
        copyOptionalLAf("libs/laf/syntheticaSimple2D.jar");

        // Removed before the test so the file holds only text written during this run.
        pollFile.getParentFile().mkdirs();
        pollFile.delete();

        try {
            runSelfTest();
            try {
                onSelfTestOK(pollFile, fenretoJar);
            } catch (final Exception e) {
                logger.log(e);
                // When the swap fails, the target jar is started with -selfupdateerror and the
                // stack trace as an extra argument. If even that launch throws, the update
                // manager's last-chance path receives the IOException.
                if (updManager.isRestartEnabled()) {
                    try {
                        updManager.start(fenretoJar.getParentFile(), fenretoJar, "-" + CommandSwitchConstants.SELFUPDATE_ERROR, Exceptions.getStackTrace(e));
                    } catch (final IOException e1) {
                        updManager.lastChance(e1);
                    }
                }
            }
        } catch (final Throwable e) {
            logger.log(e);
            // A failed test, whether thrown by runSelfTest or stored by LastChanceManager, writes
            // FAILED and the message into the poll file.
            onSelfTestFailed(e.getMessage());
        }

        LogController.getInstance().flushSinks(LogSink.FLUSH.FORCE);

        // Every path that reaches here exits with status 1, success included.
        System.exit(1);
    }

    /**
     * Copies a jar from beside the target jar to the same relative path under the application
     * resources. The old destination is deleted only when the source exists, so a missing source
     * leaves any existing copy in place. A FileNotFoundException from the copy is logged at info
     * level only.
     */
    private void copyOptionalLAf(String path) {

        try {
            File src = new File(fenretoJar.getParentFile(), path);
            File dst = Application.getResource(path);
            logger.info("Copy " + src + " to " + dst);

            if (src.exists()) {
                dst.delete();
            }
            dst.getParentFile().mkdirs();

            IO.copyFile(src, dst);

        } catch (FileNotFoundException e) {
            logger.info("Could not copy LAF. This is not serious!");
        } catch (Exception e) {
            logger.log(e);
        }

    }

    /**
     * AtomicBoolean makes a value set on one thread visible to another that reads the getters;
     * both flags start false.
     */
    private AtomicBoolean primaryLastChanceOkay   = new AtomicBoolean(false), secondaryLastChanceOkay = new AtomicBoolean(false);

    public boolean isPrimaryLastChanceSuccessfully() {
        return primaryLastChanceOkay.get();
    }

    public boolean isSecondaryLastChanceSuccessfully() {
        return secondaryLastChanceOkay.get();
    }

    /**
     * Only prints and stores the value; inside this class, the getters are the only readers of
     * these flags.
     */
    public void setPrimaryLastChanceSuccessfully(boolean successful) {
        System.out.println("PrimaryLastChanceSuccessfully: " + successful);
        primaryLastChanceOkay.set(successful);
    }

    public void setSecondaryLastChanceSuccessfully(boolean successful) {
        System.out.println("SecondaryLastChanceSuccessfully: " + successful);
        secondaryLastChanceOkay.set(successful);

    }

    /**
     * Puts LastChanceManager in self-test mode, starts its run on a new thread unless it has
     * already started, and polls once a second until it reports finished. An exception stored by
     * the manager is rethrown as is. Otherwise the test passes only if the manager's self-test
     * flag was set. There is no timeout, so a manager that never finishes blocks this call.
     */
    public void runSelfTest() throws Throwable {
        LastChanceManager.getInstance().setSelfTest(true);
        if (!LastChanceManager.getInstance().isStarted()) {
            new Thread("LastChanceSelfTest") {
                @Override
                public void run() {
                    LastChanceManager.getInstance().run();
                };
            }.start();
        }

        while (!LastChanceManager.getInstance().isFinished()) {

            Thread.sleep(1000);
        }
        if (LastChanceManager.getInstance().getException() != null) {

            throw LastChanceManager.getInstance().getException();
        }

        if (!LastChanceManager.getInstance().isSelfTestLastChanceFlag()) {
            throw new Exception("Selftest Last Chance Failed");
        }
    }

    /**
     * Writes FAILED and the reason, then waits up to 30 s, checking every second, for the poll
     * file to be deleted. A timeout or a write error is handed to the update manager's last-chance
     * path instead of being thrown.
     */
    private void onSelfTestFailed(String reason) {
        try {
            IO.writeStringToFile(pollFile, "FAILED " + reason);

            boolean exists = true;
            final Timeout timeout = new Timeout(1000 * 30);
            while (exists) {
                Thread.sleep(1000);
                exists = pollFile.exists();
                if (timeout.hasTimedOut()) {
                    throw new Exception(pollFile + " still available. " + timeout);
                }

            }
        } catch (final Exception e) {
            updManager.lastChance(e);
        }

    }

    /**
     * Throws on any failure before the restart step, and run then starts the target with
     * -selfupdateerror.
     */
    public void onSelfTestOK(File pollFile, File dest) throws Exception {

        logger.info("Write PollFile: " + pollFile);
        IO.writeStringToFile(pollFile, "OK");
        boolean exists = true;
        // Both waits use the configured timeout but never less than 60 s: a setting of 10000 gives
        // 60000, and 120000 is used as is.
        Timeout timeout = new Timeout(Math.max(60 * 1000, updManager.getSettings().getSelftestPollTimeout()));

        // Polls every 50 ms until the poll file is gone, which signals that the OK was read.
        while (exists) {
            Thread.sleep(50);
            exists = pollFile.exists();
            if (timeout.hasTimedOut()) {
                throw new Exception(pollFile + " still available. " + timeout);
            }
        }

        timeout = new Timeout(Math.max(60 * 1000, updManager.getSettings().getSelftestWriteTimeout()));
        // Opening the target jar for append serves as a probe that the jar can be written again;
        // the probe is retried every 500 ms.
        while (!isWritable(dest)) {

            Thread.sleep(500);
            if (timeout.hasTimedOut()) {
                throw new Exception(dest + " is not writeable. " + timeout);
            }
        }
        logger.info("PollFile Deletion detected: " + pollFile);

        updManager.setGuiVisible(true, true);
        updManager.getGui().setCancelText(null);
        updManager.getGui().setProgress(-1);
        updManager.getGui().setText(T.T.installframe_statusmsg_selfupdate_validating());

        // The source is the running jar, taken from the application resources when running from a
        // jar and from the working directory otherwise.
        File orgFile = Application.getResource(fenretoJar.getName());
        if (!Application.isJared(SelfTest.class)) {
            orgFile = new File(fenretoJar.getName());
        }

        if (!orgFile.exists()) {
            throw new SelfUpdateException("I do not exist! " + orgFile);
        }

        // Rev file next to the target jar; it is backed up and replaced together with the jar.
        final File destRev = new File(dest.getParentFile(), "update/versioninfo/JDU/rev");
        // createBackup moves dest away, so copyFile below, which refuses an existing destination,
        // can write it. createBackup returns null when dest is absent, which leads to the final
        // else branch.
        final File backup = createBackup(dest);

        final File revBackup = createBackup(destRev);
        logger.info("Rev Backup: " + revBackup + " exists: " + (revBackup != null && revBackup.exists()) + "( org-> " + destRev);
        logger.info("Jar Backup: " + backup + " exists: " + (backup != null && backup.exists()) + "( org-> " + dest);
        logger.info("Jar: " + dest + " exists: " + (dest.exists()));

        if (backup != null && backup.exists()) {
            File orgRev = Application.getResource("rev");
            if (!Application.isJared(SelfTest.class)) {
                orgRev = new File("rev");
            }
            try {
                // A missing source rev is skipped here, but the hash check in finally still
                // compares it with destRev.
                if (orgRev.exists()) {
                    logger.info(orgRev + " > " + destRev);
                    destRev.delete();
                    destRev.getParentFile().mkdirs();
                    IO.copyFile(orgRev, destRev);
                }

                logger.info("Copy Logs");
                try {
                    // Copies each self_*.log from the parent of the temp folder into
                    // logs/updatehistory beside the target. Errors here are only logged and do not
                    // affect the swap.
                    for (final String name : Application.getTemp().getParentFile().list()) {
                        if (name.startsWith("self_") && name.endsWith(".log")) {
                            logger.info("Copy LogFile " + Application.getResource(name));
                            File dstFile = new File(dest.getParentFile(), "logs/updatehistory/" + name);
                            this.delete(dstFile, 10000);
                            dstFile.getParentFile().mkdirs();
                            IO.copyFile(Application.getResource(name), dstFile);
                        }
                    }
                } catch (final Throwable e) {
                    logger.log(e);
                }

                logger.info("Delete " + dest);
                // dest was already moved to its backup, so this normally finds nothing; it removes
                // a file that reappeared in the meantime.
                this.delete(dest, 10000);
                logger.info("Copy " + orgFile + " to " + dest);
                copyFile(orgFile, dest, 30000);

            } catch (IOException e) {
                logger.log(e);
                try {
                    if (backup.exists()) {
                        dest.delete();
                        renameTo(backup, dest, 300000);
                    }
                } catch (Throwable e2) {
                    throw new SelfUpdateException(e, "Revert Failed: " + e2.getMessage());
                }
                throw new SelfUpdateException(e);
            } finally {
                // Runs on success and on failure alike. The swap counts only when the MD5 of both
                // jar and rev matches their sources, and then both backups are deleted. Otherwise
                // dest and destRev are deleted and the backups renamed back.
                boolean ok = false;
                logger.info("Finally");
                if (equals(Hash.getMD5(orgFile), Hash.getMD5(dest))) {
                    logger.info("Jar Hash OK");
                    if (equals(Hash.getMD5(orgRev), Hash.getMD5(destRev))) {
                        logger.info("REV Hash OK");
                        // everything ok. delete backup
                        if (revBackup != null) {
                            revBackup.delete();
                        }
                        if (backup != null) {
                            backup.delete();
                        }

                        ok = true;
                    }
                }
                if (!ok) {
                    logger.info("REVERT");
                    if (backup != null && backup.exists()) {
                        logger.info("REVERT " + dest);
                        delete(dest, 10000);
                        renameTo(backup, dest, 60000);
                    }
                    delete(destRev, 10000);
                    if (revBackup != null) {
                        logger.info("REVERT " + destRev);
                        renameTo(revBackup, destRev, 60000);
                    }

                }
                if (!dest.exists()) {

                }
            }

            // The target is restarted from its own folder with -afterupdate only when the update
            // manager allows restarts.
            if (updManager.isRestartEnabled()) {
                logger.info("Restart " + fenretoJar.getParentFile() + " - " + fenretoJar);
                updManager.start(fenretoJar.getParentFile(), fenretoJar, "-" + CommandSwitchConstants.AFTER_SELF_UPDATE);
            } else {
                logger.info("No Restart");
            }

        } else {
            // Reached when dest did not exist, since createBackup then returns null.
            throw new SelfUpdateException("Could Not create Jar Backup");
        }

    }

    /**
     * True when dest can be opened in append mode, which leaves existing content untouched but
     * creates the file if it is missing. The stream is closed in finally, and any error from that
     * close is ignored.
     */
    private boolean isWritable(File dest) {
        FileOutputStream fo = null;
        try {

            fo = new FileOutputStream(dest, true);

            return true;
        } catch (Throwable e) {
            logger.log(e);
            return false;
        } finally {
            try {
                fo.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * Compares two MD5 strings through StringUtils.equals instead of calling equals on a possibly
     * null hash.
     */
    private boolean equals(String md5, String otherMd5) {
        return StringUtils.equals(md5, otherMd5);

    }

    /**
     * Moves dest to the first free name of the form dest.backup.N, deleting stale backups along
     * the way. If .backup.1 exists and can be deleted, that name is reused; if it cannot be
     * deleted, N moves to 2, and so on. Returns null without touching anything when dest does not
     * exist. The rename may take up to 30 s.
     */
    protected File createBackup(File dest) throws IOException, InterruptedException {

        logger.info("Create backup: " + dest);

        if (!dest.exists()) {
            logger.info("Does not exist: " + dest);

            return null;
        }

        int i = 1;
        File backup = new File(dest.getAbsolutePath() + ".backup." + i);
        while (backup.exists()) {
            backup.delete();
            // if backup is not deleteable, we jump to the next number

            if (backup.exists()) {
                i++;
                backup = new File(dest.getAbsolutePath() + ".backup." + i);
            }

        }

        logger.info("Create backup at: " + backup);

        renameTo(dest, backup, 30000);

        return backup;
    }

    /**
     * Copies only into a missing destination and accepts the copy only if its MD5 equals the
     * source hash taken before copying. A mismatch fails at once without retrying. If the copy
     * produced no file, it retries every 500 ms until the timeout.
     */
    private void copyFile(File from, File to, final int msTimeout) throws IOException, InterruptedException {
        Timeout timeout = new Timeout(msTimeout);
        if (!from.exists()) {
            throw new IOException("Could not copy " + from + " to " + to + " Source does not exist ");
        }
        if (to.exists()) {
            throw new IOException("Could not copy " + from + " to " + to + " Dest exists ");
        }
        String hash = Hash.getMD5(from);
        while (!to.exists()) {
            if (timeout.hasTimedOut()) {
                throw new IOException("Could not copy " + from + " to " + to + " timeout " + timeout);
            }
            if (!from.exists()) {
                throw new IOException("Could not copy " + from + " to " + to + " Source does not exist FATAL!");
            }
            if (to.exists()) {
                throw new IOException("Could not copy " + from + " to " + to + " Dest exists  FATAL!");
            }
            IO.copyFile(from, to);
            if (to.exists()) {

                if (hash.equals(Hash.getMD5(to))) {
                    return;
                } else {
                    throw new IOException("Could not copy " + from + " to " + to + " MD5 Missmatch");
                }
            }
            Thread.sleep(500);
        }
    }

    /**
     * Retries File.renameTo every 500 ms until it reports success. With the same Timeout, it then
     * polls until the source is gone and the destination present, so a true result alone is not
     * taken as done. Because both phases share one Timeout, msTimeout bounds the whole move.
     */
    private void renameTo(File from, File to, final int msTimeout) throws IOException, InterruptedException {

        logger.info("Rename " + from + " to " + to);
        Timeout timeout = new Timeout(msTimeout);
        if (!from.exists()) {
            throw new IOException("Could not move " + from + " to " + to + " Source does not exist ");
        }
        if (to.exists()) {
            throw new IOException("Could not move " + from + " to " + to + " Dest exists ");
        }
        while (true) {
            // Also catches a rename that completed on an earlier attempt even though that call
            // reported failure.
            if (!from.exists() && to.exists()) {
                return;
            }
            if (timeout.hasTimedOut()) {
                throw new IOException("Could not move " + from + " to " + to + " timeout " + timeout);
            }
            if (!from.exists()) {
                throw new IOException("Could not move " + from + " to " + to + " Source does not exist FATAL!");
            }
            if (to.exists()) {
                throw new IOException("Could not move " + from + " to " + to + " Dest exists  FATAL!");
            }
            boolean renameOK = from.renameTo(to);

            logger.info("Rename Success: " + renameOK);
            logger.info("From Exists " + from.exists() + " (" + from + ")");
            logger.info("To Exists " + to.exists() + " (" + to + ")");
            if (renameOK == true) {
                break;
            }
            Thread.sleep(500);
            logger.info("Retry");
            if (timeout.hasTimedOut()) {
                throw new IOException("Could not move " + from + " to " + to + " timeout " + timeout);
            }
        }
        do {
            if (!from.exists() && to.exists()) {
                return;
            }
            Thread.sleep(500);
        } while (!timeout.hasTimedOut());
        throw new IOException("Could not move " + from + " to " + to + " timeout " + timeout);

    }

    /**
     * Deletes the file, retrying every 500 ms until it is gone or ms elapses, then throws. A null
     * or already missing file returns at once.
     */
    private void delete(final File file, final int ms) throws IOException, InterruptedException {

        if (file == null) {
            return;
        }
        logger.info("Delete " + file);
        if (!file.exists()) {
            logger.info("Delete OK " + file);
            return;
        }

        Timeout timeout = new Timeout(ms);
        while (file.exists()) {
            if (timeout.hasTimedOut()) {
                throw new IOException("Could not delete " + file + " timeout " + timeout);
            }
            file.delete();
            if (!file.exists()) {
                logger.info("Delete OK " + file);

                return;
            }
            if (file.exists() == true) {
                Thread.sleep(500);
            }

        }
    }
}
