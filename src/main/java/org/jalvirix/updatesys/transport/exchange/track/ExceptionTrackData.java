/*
 * Captures a Throwable as a storable track-data item of type EXCEPTION. The Throwable constructor
 * converts the exception into a tree of ExceptionStorable nodes holding class name, message,
 * frames, cause, suppressed throwables and optional details. It then records the constructing
 * thread and hashes the tree's toStackTraceID text into stacktraceID, so the conversion must run
 * before the hash. buildExceptionStorable walks causes and suppressed throwables depth first and
 * shares one seen-set per conversion so that cycles end. The original Throwable is kept only in
 * _instance, which has no setter; every other value has a getter/setter pair.
 */
package org.jalvirix.updatesys.transport.exchange.track;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jalvirix.loggingv3.LogV3;
import org.jalvirix.remoteapi.annotations.AllowNonStorableObjects;
import org.jalvirix.storage.Storable;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.batch.BatchJobType;
import org.jalvirix.utils.Application;
import org.jalvirix.utils.Hash;

/**
 * TrackData container to store an Exception
 *
 */
public class ExceptionTrackData extends AbstractTrackDataItem implements Storable {
    /**
     * Holds the Hash.getSHA256 of getException().toStackTraceID(). Two throwables with the same
     * exception classes and frames along the cause chain get the same value even when their
     * messages differ.
     */
    protected String      stacktraceID;
    private String        threadName;

    private long          threadID;
    /**
     * Set only by the Throwable constructor, so it stays null for instances built with the
     * no-argument constructor.
     */
    private Throwable     _instance;

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public long getThreadID() {
        return threadID;
    }

    public void setThreadID(long threadID) {
        this.threadID = threadID;
    }

    /**
     * @return the stacktraceID
     */
    public String getStacktraceID() {
        return stacktraceID;
    }

    /**
     * @param stacktraceID
     *            the stacktraceID to set
     */
    public void setStacktraceID(String stacktraceID) {
        this.stacktraceID = stacktraceID;
    }

    /**
     * Leaves the exception, thread values and stacktraceID unset; only the setters fill them.
     */
    public ExceptionTrackData() {
        super(BatchJobType.EXCEPTION);
    }

    /**
     * A null thread is ignored, so any previously set name and ID stay as they were.
     */
    public void _setThread(Thread thread) {
        if (thread != null) {
            setThreadName(thread.getName());
            setThreadID(thread.getId());
        }

    }

    public ExceptionTrackData(Throwable _instance) {
        super(BatchJobType.EXCEPTION);


        this._instance = _instance;

        // The conversion runs first because setStacktraceID below reads getException(); in the
        // other order that call would hit a null exception.
        setException(build(_instance));

        // Records the thread that builds this object, which need not be the thread where the
        // throwable was raised.
        _setThread(Thread.currentThread());

        setStacktraceID(Hash.getSHA256(getException().toStackTraceID()));

    }

    /**
     * Getter to access the Original Cause. Only available localy.
     *
     * @return
     */
    public Throwable _getInstance() {
        return _instance;
    }


    /**
     * Copy of one StackTraceElement reduced to class, method, file and line, so the frame can be
     * stored as a Storable.
     */
    public static class StackTraceElementStorable implements Storable {
        private String file;
        private int    line;
        private String method;
        private String clazz;

        /**
         * @return the file
         */
        public String getFile() {
            return file;
        }

        /**
         * @param file
         *            the file to set
         */
        public void setFile(String file) {
            this.file = file;
        }

        /**
         * @return the line
         */
        public int getLine() {
            return line;
        }

        /**
         * @param line
         *            the line to set
         */
        public void setLine(int line) {
            this.line = line;
        }

        /**
         * @return the method
         */
        public String getMethod() {
            return method;
        }

        /**
         * @param method
         *            the method to set
         */
        public void setMethod(String method) {
            this.method = method;
        }

        /**
         * @return the clazz
         */
        public String getClazz() {
            return clazz;
        }

        /**
         * @param clazz
         *            the clazz to set
         */
        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        public StackTraceElementStorable() {
            super();
        }

        /**
         * @param trace
         */
        public StackTraceElementStorable(StackTraceElement trace) {
            super();
            this.clazz = trace.getClassName();
            this.method = trace.getMethodName();
            // StackTraceElement reports a negative number here when the line is unknown or the
            // frame is native.
            this.line = trace.getLineNumber();
            this.file = trace.getFileName();

        }
    }

    public static final TypeRef<ExceptionTrackData> TYPEREF = new TypeRef<ExceptionTrackData>(ExceptionTrackData.class) {
                                                                };
    private ExceptionStorable                       exception;

    /**
     * Uses a new seen-set on each call, so deduplication applies only within one throwable's own
     * cause and suppressed graph.
     */
    private static ExceptionStorable build(final Throwable e) {
        return buildExceptionStorable(e, new HashSet<Throwable>());
    }

    /**
     * One node of the converted exception tree. cause and suppressed point to further nodes.
     * details holds extra key/value data, and the getter's annotation allows it to contain
     * non-Storable values.
     */
    public static class ExceptionStorable implements Storable {
        public final static TypeRef<ExceptionStorable> TYPE       = new TypeRef<ExceptionStorable>(ExceptionStorable.class) {
                                                                  };
        private String                                 clazz;
        private String                                 message;
        private List<StackTraceElementStorable>        stacktrace;
        private ExceptionStorable                      cause;
        private ArrayList<ExceptionStorable>           suppressed;

        private HashMap<String, Object>                details;

        public String toStackTraceID() {

            final StringBuilder sb = new StringBuilder();
            sb.append(this.getClazz());
            sb.append("\r\n");

            if (stacktrace != null) {
                for (final StackTraceElementStorable e : stacktrace) {
                    sb.append("\r\n");
                    sb.append(e.clazz).append(".").append(e.file).append(".").append(e.line).append(".").append(e.method);

                }
            }
            if (cause != null) {
                sb.append(cause.toStackTraceID());
            }

            return sb.toString();

        }

        /**
         * @return the clazz
         */
        public String getClazz() {
            return clazz;
        }

        /**
         * @param clazz
         *            the clazz to set
         */
        public void setClazz(String clazz) {
            this.clazz = clazz;
        }

        /**
         * @return the message
         */
        public String getMessage() {
            return message;
        }

        /**
         * @param message
         *            the message to set
         */
        public void setMessage(String message) {
            this.message = message;
        }

        /**
         * @return the stacktrace
         */
        public List<StackTraceElementStorable> getStacktrace() {
            return stacktrace;
        }

        /**
         * @param stacktrace
         *            the stacktrace to set
         */
        public void setStacktrace(List<StackTraceElementStorable> stacktrace) {
            this.stacktrace = stacktrace;
        }

        /**
         * @return the cause
         */
        public ExceptionStorable getCause() {
            return cause;
        }

        /**
         * @param cause
         *            the cause to set
         */
        public void setCause(ExceptionStorable cause) {
            this.cause = cause;
        }

        /**
         * @return the details
         */
        @AllowNonStorableObjects
        public HashMap<String, Object> getDetails() {
            return details;
        }

        /**
         * @param details
         *            the details to set
         */
        public void setDetails(HashMap<String, Object> details) {
            this.details = details;
        }

        /**
         * @return the suppressed
         */
        public ArrayList<ExceptionStorable> getSuppressed() {
            return suppressed;
        }

        /**
         * @param suppressed
         *            the suppressed to set
         */
        public void setSuppressed(ArrayList<ExceptionStorable> suppressed) {
            this.suppressed = suppressed;
        }
    }

    /**
     * Recursive converter behind build. It returns null when e was already visited in this
     * conversion. Otherwise it fills a new node with details, class name, message, frames, the
     * converted cause and the suppressed throwables.
     */
    private static ExceptionStorable buildExceptionStorable(Throwable e, final HashSet<Throwable> seen) {

        // HashSet.add returns false for a repeat, which ends cycles in cause or suppressed chains
        // instead of recursing forever; Throwable itself does not override equals, so a repeat is
        // normally the same object.
        if (!seen.add(e)) {

            return null;
        }
        final ExceptionStorable ret = new ExceptionStorable();
        if (e instanceof TrackDataProviderInterface) {
            // A throwable that supplies its own track data starts its node with that map as
            // details.
            ret.details = ((TrackDataProviderInterface) e).getTrackDataMap(ExceptionTrackData.class);

        }
        // For an OutOfMemoryError, heap and runtime memory figures are added to details. If the
        // provider supplied no map, a new one is created; otherwise the figures go into the
        // provider's map itself.
        if (e instanceof OutOfMemoryError) {

            if (ret.details == null) {
                ret.details = new HashMap<String, Object>();
            }
            // Each memory source has its own try block, so a failure in one is only logged and the
            // other still runs; neither can make the conversion fail.
            try {
                final MemoryUsage memory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                if (memory != null) {

                    ret.details.put("heapUsed", memory.getUsed());
                    ret.details.put("heapCommitted", memory.getCommitted());
                    ret.details.put("heapMax", memory.getMax());
                }

            } catch (final Throwable failure) {
                LogV3.defaultLogger().log(failure);
            }
            try {

                ret.details.put("freeMemory", Runtime.getRuntime().freeMemory());
                ret.details.put("maxMemory", Runtime.getRuntime().maxMemory());
                ret.details.put("totalMemory", Runtime.getRuntime().totalMemory());

            } catch (final Throwable failure) {
                LogV3.defaultLogger().log(failure);
            }

        }

        ret.clazz = e.getClass().getName();
        ret.message = e.getMessage();
        ret.stacktrace = new ArrayList<StackTraceElementStorable>();
        // Frames are copied in the order getStackTrace returns them, innermost call first.
        for (final StackTraceElement st : e.getStackTrace()) {

            ret.stacktrace.add(new StackTraceElementStorable(st));
        }
        if (e.getCause() != null) {

            // The cause shares the seen-set, so a cause that points back to an ancestor is stored
            // as a null cause.
            ret.cause = buildExceptionStorable(e.getCause(), seen);
        }

        // Suppressed throwables are converted only when this version check passes and at least one
        // exists; otherwise suppressed stays null rather than becoming an empty list.
        if (Application.getJavaVersion() >= 17000000L && e.getSuppressed() != null && e.getSuppressed().length > 0) {
            // e.getSuppressed() is only available java 17+
            ArrayList<ExceptionStorable> suppressedList = new ArrayList<ExceptionStorable>();

            for (Throwable s : e.getSuppressed()) {
                // Every entry uses the same seen-set, so a suppressed throwable that was already
                // visited is stored as a null element.
                suppressedList.add(buildExceptionStorable(s, seen));
            }
            ret.suppressed = suppressedList;
        }
        return ret;
    }

    public ExceptionStorable getException() {
        return exception;
    }

    public void setException(ExceptionStorable exception) {
        this.exception = exception;
    }
}
