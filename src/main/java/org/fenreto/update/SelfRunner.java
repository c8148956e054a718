/*
 * Runs one unit of update work on a separate thread and hands any failure back to the thread that
 * waits for it. run() calls runit() and stores a thrown exception of the listed checked types, or
 * a RuntimeException, in a field instead of letting it end the thread. waitForIt() joins the
 * thread and then rethrows that stored exception. The caller must start() the thread before
 * waitForIt() for the result to mean anything.
 */
package org.fenreto.update;

import java.io.IOException;
import java.net.URISyntaxException;

import org.jalvirix.updatesys.client.InstallException;
import org.jalvirix.updatesys.client.LastChanceException;
import org.jalvirix.updatesys.client.PackageCreateException;
import org.jalvirix.updatesys.client.ServerLockedException;
import org.jalvirix.updatesys.client.http.ProxySelectorException;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.utils.ExtIOException;

public abstract class SelfRunner extends Thread {

    /**
     * Written on the worker thread and read after join(), which makes the write visible to the
     * waiting thread; null means runit finished normally or never ran.
     */
    private Exception exception;

    public SelfRunner(String string) {
        super(string);
    }

    @Override
    public void run() {
        try {
            runit();
        } catch (ExtIOException e) {
            exception = e;
        } catch (InterruptedException e) {
            exception = e;
        } catch (InstallException e) {
            exception = e;
        } catch (TransportException e) {
            exception = e;
        } catch (PackageCreateException e) {
            exception = e;
        } catch (ServerLockedException e) {
            exception = e;
        } catch (LastChanceException e) {
            exception = e;
        } catch (IOException e) {
            exception = e;
        } catch (URISyntaxException e) {
            exception = e;
        } catch (RuntimeException e) {
            // Error subclasses are not caught, so they go to the thread's uncaught-exception
            // handler, and waitForIt then returns normally.
            exception = e;
        } catch (ProxySelectorException e) {
            exception = e;
        }
    }

    public abstract void runit() throws InterruptedException, InstallException, ExtIOException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException, ProxySelectorException;

    public void waitForIt() throws InterruptedException, InstallException, ExtIOException, TransportException, PackageCreateException, ServerLockedException, LastChanceException, IOException, URISyntaxException, ProxySelectorException {
        // If the thread was never started, join returns at once and nothing is thrown.
        join();
        if (exception != null) {
            // The stored object itself is rethrown, so the worker's stack trace is kept; each cast
            // only gives it a static type that the throws clause accepts.
            if (exception instanceof ExtIOException) {
                throw (ExtIOException) exception;
            }
            if (exception instanceof InterruptedException) {
                throw (InterruptedException) exception;
            }
            if (exception instanceof InstallException) {
                throw (InstallException) exception;
            }
            if (exception instanceof TransportException) {
                throw (TransportException) exception;
            }
            if (exception instanceof PackageCreateException) {
                throw (PackageCreateException) exception;
            }
            if (exception instanceof ServerLockedException) {
                throw (ServerLockedException) exception;
            }
            if (exception instanceof LastChanceException) {
                throw (LastChanceException) exception;
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            if (exception instanceof URISyntaxException) {
                throw (URISyntaxException) exception;
            }
            if (exception instanceof RuntimeException) {
                throw (RuntimeException) exception;
            }
            if (exception instanceof ProxySelectorException) {
                throw (ProxySelectorException) exception;
            }
        }

    }
}
