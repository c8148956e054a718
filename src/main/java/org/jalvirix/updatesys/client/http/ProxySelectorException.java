package org.jalvirix.updatesys.client.http;

/**
 * Every constructor records the creating thread, and each instance stamps its creation time.
 * Handlers can therefore tell on which thread and when proxy selection failed after the exception
 * is passed elsewhere.
 */
public class ProxySelectorException extends Exception {

    private Thread      thread;
    private final long  created    = System.currentTimeMillis();

    public Thread getThread() {
        return thread;
    }

    public long getCreated() {
        return created;
    }

    /**
     * Creates a new instance of <code>ProxySelectorException</code> without detail
     * message.
     */
    public ProxySelectorException() {
        super();
        this.thread = Thread.currentThread();

    }

    public ProxySelectorException(String message, Throwable cause) {
        super(message, cause);
        this.thread = Thread.currentThread();
    }

    /**
     * Constructs an instance of <code>ProxySelectorException</code> with the specified
     * detail message.
     *
     * @param msg
     *            the detail message.
     */
    public ProxySelectorException(String msg) {
        super(msg);
        this.thread = Thread.currentThread();

    }

    public ProxySelectorException(Throwable cause) {
        super(cause);
        this.thread = Thread.currentThread();
    }

}
