/*
 * Checked exception that only wraps another throwable as its cause.
 */
package org.fenreto.update.launcher;

public class JDLauncherFailedException extends Exception {

    public JDLauncherFailedException(Throwable e) {
        super(e);
    }

}
