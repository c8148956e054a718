/*
 * Keeps a file-backed backlog of tracking items and delivers them to the update server in batch
 * requests from a single background daemon thread. pushItem stamps an item and appends it to the
 * in-memory list, which initOnce loads lazily from the "unsentTracks" file. It then rewrites the
 * file and wakes the sender. The sender waits on the Tracker monitor until getEntriesReadyToSend
 * yields an entry, and send then packs ready entries into batches and drops the ones the server
 * accepted. Failures delay single entries through their doNotSendBefore time or the whole queue
 * through doNotSendAnythingUntil. Every access to the entry list and the thread reference shown
 * here happens under the Tracker's own monitor.
 */
package org.jalvirix.updatesys.client.tracker;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.jalvirix.exceptions.WTFException;
import org.jalvirix.net.protocol.http.HTTPConstants;
import org.jalvirix.storage.JSonStorage;
import org.jalvirix.storage.StorageException;
import org.jalvirix.storage.TypeRef;
import org.jalvirix.storage.config.JsonConfig;
import org.jalvirix.updatesys.client.DefaultFileAccessHandler;
import org.jalvirix.updatesys.client.UpdateClient;
import org.jalvirix.updatesys.client.UpdateClientBatchRequest;
import org.jalvirix.updatesys.client.http.HttpClientInterface;
import org.jalvirix.updatesys.client.servertime.ServerTimeHandler;
import org.jalvirix.updatesys.transport.TransportException;
import org.jalvirix.updatesys.transport.exchange.AbstractTrackDataItem;
import org.jalvirix.updatesys.transport.exchange.CannotRestoreItemException;
import org.jalvirix.updatesys.transport.exchange.SendBlocker;
import org.jalvirix.updatesys.transport.exchange.SyncedTime;
import org.jalvirix.updatesys.transport.exchange.TrackDataItemLogEntry;
import org.jalvirix.updatesys.transport.exchange.batch.BatchRequest;
import org.jalvirix.updatesys.transport.exchange.batch.JobRequest;
import org.jalvirix.updatesys.transport.exchange.track.ExceptionTrackData;
import org.jalvirix.utils.Exceptions;
import org.jalvirix.utils.ExtIOException;
import org.jalvirix.utils.NonInterruptibleRunnable;
import org.jalvirix.utils.NonInterruptibleRunnableSimple;
import org.jalvirix.utils.ReflectionUtils;
import org.jalvirix.utils.Time;
import org.jalvirix.utils.net.BasicHTTP.BasicHTTPException;
import org.jalvirix.utils.net.CountingOutputStream;
import org.jalvirix.utils.net.NullOutputStream;
import org.jalvirix.utils.net.httpconnection.HTTPConnection;

public class Tracker {

    /**
     * Batch job that remembers which backlog entry it carries, so that sendBatchRequest can mark
     * that entry done or delay it once the server has answered the job.
     */
    public static class TrackItemJobRequest extends JobRequest {

        /**
         * Backlog entry whose item was serialized into this job's parameter; sendBatchRequest adds
         * it to the done list or sets its retry time.
         */
        public final TrackDataItemLogEntry entry;

        /**
         * Leaves entry null; the jobs that send builds always use the three-argument constructor.
         */
        public TrackItemJobRequest() {
            this.entry = null;
        }

        public TrackItemJobRequest(TrackDataItemLogEntry entry, String name, Object parameter) {
            super(name, parameter);
            this.entry = entry;
        }
    }

    protected final UpdateClient                       updateClient;

    protected final TrackConfig                        config;

    /**
     * Volatile because the sender thread's isAbort reads it without holding the lock.
     */
    private volatile boolean                           disposed;

    /**
     * The one registered sender thread, or null when none runs. It is cleared by dispose, by the
     * sender itself when it stops, or after ten idle minutes.
     */
    protected final AtomicReference<Thread>            thread         = new AtomicReference<Thread>(null);

    protected final HttpClientInterface             httpClient;

    /**
     * JVM-time milliseconds before which no entry is handed out. Every setter takes the max with
     * the current value, so a block can only be extended, never shortened.
     */
    protected final AtomicLong                         doNotSendAnythingUntil         = new AtomicLong(-1l);

    /**
     * returns the entries that may be sent now. entries that cannot be restored or are null get removed.
     *
     * @param maxReturn
     *            maximum number of returned entries, or a value <= 0 for no limit
     * @return
     */

    protected List<TrackDataItemLogEntry> getEntriesReadyToSend(int maxReturn) {

        // Holds the Tracker monitor so that pushItem, send and onTimeSync cannot change the list
        // while it is iterated and possibly pruned.
        synchronized (this) {
            final List<TrackDataItemLogEntry> ret = new ArrayList<TrackDataItemLogEntry>();
            // The global block set by send or sendBatchRequest wins over every per-entry check and
            // yields an empty list.
            if (Time.systemIndependentCurrentJVMTimeMillis() < doNotSendAnythingUntil.get()) {
                // we have error. do not send anything.
                return ret;
            }

            int modificationCount = 0;

            // Goes through the list in order, so the oldest entries are returned first. Removals
            // go through the iterator to avoid a ConcurrentModificationException.
            Iterator<TrackDataItemLogEntry> it = getEntries().iterator();
            try {
                while (it.hasNext()) {
                    TrackDataItemLogEntry entry = it.next();
                    if (entry == null) {
                        // shit, who added null to the entries? someone probably messed with the stored file. delete this entry
                        modificationCount++;
                        it.remove();
                        continue;
                    }
                    // Strictly greater: an entry whose doNotSendBefore equals the current time is
                    // skipped in this pass.
                    if (Time.systemIndependentCurrentJVMTimeMillis() > entry.getDoNotSendBefore()) {
                        // maybe entry is ready to send. check if we have a sendBlocker
                        try {
                            // A send blocker can veto an entry that is already due. The entry
                            // stays in the backlog and is asked again on the next call.
                            SendBlocker sc = entry._getItem()._getSendBlocker();
                            if (sc != null && !sc.readyToSend(entry._getItem())) {
                                continue;
                            }
                        } catch (CannotRestoreItemException e) {
                            // remove this item
                            it.remove();
                            modificationCount++;
                            getUpdateClient().getLogger().exception("Exception in Tracker.getEntriesReadyToSend", e);
                            continue;
                        }

                        ret.add(entry);
                        // The sender calls this with 1 only to learn whether anything is ready, so
                        // it returns right after the first hit; with -1 the whole list is scanned.
                        if (maxReturn > 0 && ret.size() >= maxReturn) {
                            return ret;
                        }
                    }
                }
                return ret;
            } finally {
                // Runs on the early returns too, so pruned null or unrestorable entries are
                // persisted no matter where the loop ended.
                if (modificationCount > 0) {
                    writeEntries();
                }
            }
        }

    }

    /**
     * stops the sender thread and waits until it has ended.
     */
    public void dispose() {
        // Runs dispose_interruptible through NonInterruptibleRunnableSimple and waits for it to
        // finish.
        new NonInterruptibleRunnableSimple() {

            @Override
            protected void execute() throws InterruptedException {
                dispose_interruptible();
            }
        }.startAndWait();
    }

    /**
     * Sets disposed and takes the thread reference in one locked step, so a concurrent
     * ensureThread can neither keep the old sender nor start a new one.
     */
    protected void dispose_interruptible() throws InterruptedException {
        Thread thread = null;
        synchronized (this) {
            disposed = true;
            thread = this.thread.getAndSet(null);

        }

        // Interrupts and joins outside the lock, because the sender has to reacquire the Tracker
        // monitor to leave its wait; joining while holding the monitor would block both threads.
        if (thread != null) {
            thread.interrupt();
            thread.join();
        }
    }

    protected int getMaxBatchSize() {
        return 10;
    }

    /**
     * Only resolves the file, config and HTTP client; the backlog itself is loaded later by
     * initOnce.
     */
    public Tracker(UpdateClient updateClient) {
        this.updateClient = updateClient;
        this.file = getStorageFile(updateClient);
        this.config = JsonConfig.create(TrackConfig.class);
        httpClient = updateClient.getBuilder().createHTTPClient(updateClient);
    }

    /**
     * @return the httpClient
     */
    protected HttpClientInterface getHttpClient() {
        return httpClient;
    }

    protected final File                               file;

    /**
     * Null until initOnce has run; getEntriesReadyToSend and writeEntries use it without a null
     * check.
     */
    protected List<TrackDataItemLogEntry>                 entries;

    public File getFile() {
        return file;
    }

    /**
     * Places the backlog file named "unsentTracks" in the directory that holds the UID file of the
     * update client.
     */
    public final File getStorageFile(UpdateClient updateClient) {
        return new File(updateClient.getPathBuilder().getUIDFile(updateClient).getParentFile(), "unsentTracks");
    }

    protected UpdateClient getUpdateClient() {
        return updateClient;
    }

    /**
     * adds the item to the backlog, stores the backlog and wakes up the sender thread.
     *
     * @param item
     * @return
     */
    public boolean pushItem(final AbstractTrackDataItem item) {
        try {
            // A disabled tracker or a null item is rejected without touching the backlog.
            if (!isEnabled() || item == null) {
                return false;
            }
            try {
                // Each stamp has its own try, so a failing setter is only logged and neither stops
                // the other stamps nor the push.
                item.setCv(20210716001L);

            } catch (Throwable e) {
                getUpdateClient().getLogger().log(e);
            }
            try {
                item.setSt(getUpdateClient().isSelfTestProcess());

            } catch (Throwable e) {
                getUpdateClient().getLogger().log(e);
            }
            try {
                item.setPv(UpdateClient.PROTOCOL_VERSION);

            } catch (Throwable e) {
                getUpdateClient().getLogger().log(e);
            }

            // Makes sure the stored backlog is loaded before the new entry is appended, otherwise
            // entries would still be null below.
            initOnce();
            // Dates the item with the server clock; onTimeSync can correct SyncedTime values
            // later.
            item.setDate(getUpdateClient().getServerTime().now());
            getUpdateClient().getLogger().info("Track " + item.getClass().getName());
            // Runs the locked update through NonInterruptibleRunnable and waits for it, so an
            // interrupt cannot stop it halfway between changing the list and writing it.
            new NonInterruptibleRunnable<Void, RuntimeException>() {

                @Override
                public Void run() throws RuntimeException {
                    synchronized (Tracker.this) {
                        // Looks for an entry that already wraps this exact instance, and on the
                        // way prunes null and unrestorable entries.
                        Iterator<TrackDataItemLogEntry> it = getEntries().iterator();
                        while (it.hasNext()) {
                            final TrackDataItemLogEntry next = it.next();
                            if (next == null) {
                                // shit, who added null to the entries? someone probably messed with the stored file. delete this entry
                                // concurrent modification exception not possible. next is always the last returned element of iterator. this
                                // cannot happen here, because we have not returned anything so far.
                                it.remove();
                                continue;
                            }

                            try {
                                // Compares references: pushing the same object twice only rewrites
                                // the file and wakes the sender, without adding a second entry.
                                if (next._getItem() == item) {
                                    // this item already servers as log entry.

                                    writeEntries();
                                    ensureThread();
                                    Tracker.this.notifyAll();

                                    return null;
                                }
                            } catch (CannotRestoreItemException e) {
                                // remove this item from backlog. it cannot be deserialized
                                it.remove();
                                getUpdateClient().getLogger().log(e);
                            }
                        }

                        // this item does not already serve as log entry, and item is not null. add this item to entries
                        final TrackDataItemLogEntry entry = new TrackDataItemLogEntry(item);
                        entries.add(entry);
                        // Drops from the front. For example, with a limit of 3 and a fourth entry
                        // added, the oldest entry at index 0 is removed and logged.
                        while (entries.size() > config.getMaxBacklogSize()) {
                            final TrackDataItemLogEntry removed = entries.remove(0);
                            if (removed != null) {
                                try {
                                    getUpdateClient().getLogger().info("Discard Tracker entry: " + JSonStorage.serializeToJson(removed._getItem()));
                                } catch (CannotRestoreItemException e) {
                                    getUpdateClient().getLogger().log(e);
                                }
                            }

                        }

                        // Persists first, then makes sure a sender exists, then wakes a sender
                        // that is waiting in Tracker.this.wait.
                        writeEntries();
                        ensureThread();
                        Tracker.this.notifyAll();
                        return null;
                    }
                }
            }.startAndWait();
            // True only means the item was queued; delivery happens later on the sender thread.
            return true;
        } catch (final RuntimeException e) {
            // integrated robustness. Tracker Failed should never crash something

            try {
                getUpdateClient().getLogger().log(e);
            } catch (final RuntimeException e1) {
                // stderr as very last change if logger fails
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Starts a sender only if none is registered and the tracker is not disposed; both checks and
     * the registration happen under the same lock.
     */
    protected void ensureThread() {
        synchronized (this) {
            if (thread.get() != null) {
                // we have a running io thread. this will continue to send
                return;
            }
            if (disposed) {
                return;
            }

            // Loops while work may arrive: it waits until an entry is ready, calls send, and
            // repeats until it is aborted or idle too long.
            final Thread thread = new Thread("Track Sender " + getUpdateClient()) {

                // The thread stops once it is no longer the registered sender (for example after
                // dispose cleared the reference) or the tracker is disposed.
                private boolean isAbort() {
                    return Thread.currentThread() != Tracker.this.thread.get() || disposed;
                }

                @Override
                public void run() {
                    try {
                        getUpdateClient().getLogger().info("Traffic(" + this + "): start");

                        // Turns off proxy dialogs for this background thread only; the finally
                        // block turns them back on.
                        getHttpClient().getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(false);
                        getHttpClient().getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(false);

                        // Ten minutes: how long the sender waits without any entry becoming ready
                        // before it ends itself.
                        final long maxDuration = 10 * 60 * 1000l;
                        while (!isAbort()) {
                            try {
                                synchronized (Tracker.this) {
                                    final long startWaiting = Time.systemIndependentCurrentJVMTimeMillis();
                                    // The wait releases the monitor, so pushItem can add entries
                                    // and call notifyAll. Without a push, the condition is checked
                                    // again after at most 60 seconds.
                                    while (getEntriesReadyToSend(1).size() == 0) {
                                        if (isAbort()) {
                                            break;
                                        }
                                        // Example: an entry delayed by an hour keeps this loop
                                        // waking each minute; after ten minutes the thread
                                        // unregisters and ends, and the next push starts a fresh
                                        // one.
                                        if (Time.systemIndependentCurrentJVMTimeMillis() - startWaiting > maxDuration) {
                                            getUpdateClient().getLogger().info("Traffic(" + this + "): inactive");
                                            // released inside the lock, so that a push from now on starts a new sender
                                            Tracker.this.thread.compareAndSet(Thread.currentThread(), null);
                                            return;
                                        }
                                        // nothing is ready to send yet.
                                        Tracker.this.wait(60000);
                                    }
                                }
                                // send runs outside the Tracker lock and locks only for short list
                                // operations, so pushes are not held up by network I/O.
                                if (!isAbort()) {
                                    send();
                                }

                            } catch (final InterruptedException e) {
                                // probably, we have to abort.
                                getUpdateClient().getLogger().exception("Traffic(" + this + "): exception in .run", e);
                                // An interrupt, as sent by dispose, ends the sender loop.
                                break;
                            }
                        }
                    } finally {

                        getUpdateClient().getLogger().info("Traffic(" + this + "): stop");
                        // Clears the reference only if it still points to this thread, so a newer
                        // sender registered meanwhile is left alone.
                        Tracker.this.thread.compareAndSet(Thread.currentThread(), null);
                        getHttpClient().getProxySelector().setDialogAskNoConnectionAllowedForCurrentThread(true);
                        getHttpClient().getProxySelector().setDialogAskAuthRequiredAllowedForCurrentThread(true);

                    }

                }
            };
            // Registers and starts the new thread only if no other thread took the slot.
            if (this.thread.compareAndSet(null, thread)) {
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * Sends every ready entry in batches. A 500, 413 or 414 response makes it retry with smaller
     * batches; any other outcome ends the call.
     */
    protected void send() throws InterruptedException {
        // gets halved if the server rejects a request as too large
        int maxEntriesPerRequest = 25;

        while (true) {
            // Fetches all ready entries again on each round, so entries removed in the previous
            // round's finally block are not sent twice.
            final List<TrackDataItemLogEntry> sendNow = getEntriesReadyToSend(-1);
            UpdateClientBatchRequest br = null;

            final List<TrackDataItemLogEntry> done = new ArrayList<TrackDataItemLogEntry>();

            UpdateClientBatchRequest lastSentBatchRequest = null;
            try {
                for (TrackDataItemLogEntry entry : sendNow) {
                    try {
                        AbstractTrackDataItem trackDataItem = entry._getItem();
                        if (br == null) {

                            // A new batch request is created lazily for the first entry after each
                            // send, and it uses this tracker's HTTP client.
                            br = new BatchRequestWithCustomHttpClient(getUpdateClient(), getHttpClient());
                        }

                        // The job is named after the item's type and carries the item's send form;
                        // the entry goes along so the response can be matched back to it.
                        JobRequest job = new TrackItemJobRequest(entry, trackDataItem._getType().name(), trackDataItem._toStorableToSend());
                        br.add(job.withID());
                        // A batch goes out once it reaches maxEntriesPerRequest jobs or once
                        // isBatchRequestBigEnoughToSend sees enough bytes, whichever happens
                        // first.
                        if (maxEntriesPerRequest > 0 && br.getJobs().size() >= maxEntriesPerRequest || isBatchRequestBigEnoughToSend(br)) {
                            try {
                                lastSentBatchRequest = br;
                                // lastSentBatchRequest remembers the batch whose size the error
                                // handling below halves.
                                sendBatchRequest(done, br);
                            } finally {
                                br = null;
                            }
                        }
                    } catch (CannotRestoreItemException e) {
                        // remove entry
                        getUpdateClient().getLogger().log(e);
                        // do not retry this one.
                        done.add(entry);
                    }
                }
                // Sends the remaining partial batch once all ready entries have been added.
                if (br != null) {
                    try {

                        lastSentBatchRequest = br;
                        sendBatchRequest(done, br);
                    } finally {
                        br = null;
                    }
                }
                // all recent entries have been sent successfully.
                return; // end while loop
            } catch (final TransportException e) {
                // The batch request failed. maybe the backend does not support batch requests yet; it answers with 400 then.
                // do not retry for 6h in that case.

                final BasicHTTPException http = Exceptions.getInstanceof(e, BasicHTTPException.class);
                // Only HTTP errors that carry a connection are looked at by status code;
                // everything else goes to the generic two-minute pause.
                if (http != null) {

                    final HTTPConnection connection = http.getConnection();
                    if (connection != null) {
                        // Example: a batch of 25 jobs fails with 413, so the limit becomes 12 and
                        // the loop retries; 12 then gives 6, 3 and 1. Once the limit is already 1,
                        // the status falls through to the pause below.
                        if ((connection.getResponseCode() == HTTPConstants.ResponseCode.SERVERERROR_INTERNAL.getCode() || connection.getResponseCode() == HTTPConstants.ResponseCode.REQUEST_URL_TOO_LONG.getCode() || connection.getResponseCode() == HTTPConstants.ResponseCode.REQUEST_ENTITY_TOO_LARGE.getCode()) && maxEntriesPerRequest != 1) {
                            // 500, 414 or 413: retry with smaller requests
                            maxEntriesPerRequest = (int) Math.max(1l, lastSentBatchRequest.getJobs().size() / 2);
                            getUpdateClient().getLogger().warning("Batch Request failed due to ResponseCode " + HTTPConstants.ResponseCode.get(connection.getResponseCode()));
                            continue;

                        }
                        // A 400 means the server does not take batch requests; all sending is
                        // blocked for six hours.
                        if (connection.getResponseCode() == HTTPConstants.ResponseCode.ERROR_BAD_REQUEST.getCode()) {
                            getUpdateClient().getLogger().warning("Batch Request failed due to ResponseCode " + HTTPConstants.ResponseCode.get(connection.getResponseCode()) + " (Server does not support Batch Requests yet)");
                            // server does not support batch requests. retry in 6h
                            doNotSendAnythingUntil.set(Math.max(doNotSendAnythingUntil.get(), Time.systemIndependentCurrentJVMTimeMillis() + 6 * 3600 * 1000l));
                            return;
                        }
                    }
                }

                getUpdateClient().getLogger().exception("Exception in Tracker.send", e);
                // Any other transport failure pauses all sending for two minutes; the entries stay
                // in the backlog.
                doNotSendAnythingUntil.set(Math.max(doNotSendAnythingUntil.get(), Time.systemIndependentCurrentJVMTimeMillis() + 120000l));

                return;
            } finally {
                // Also runs before the continue above, so entries the server already confirmed
                // leave the list and the file before the retry fetches entries again.
                if (done.size() > 0) {
                    synchronized (this) {
                        if (getEntries().removeAll(done)) {
                            writeEntries();
                        }
                    }
                }
            }

        }
    }

    /**
     * Decides whether a batch is worth sending before it is full: it must be at least 500 KiB
     * uncompressed and at least 100 KiB after gzip.
     */
    private boolean isBatchRequestBigEnoughToSend(final BatchRequest br) throws InterruptedException {
        // 500kb should be ready to send.
        byte[] bytesUnCompressed = br.toByteArray();
        if (bytesUnCompressed.length < 500 * 1024) {
            return false;
        }
        // only send if the compressed size is at least 100kb, too
        final CountingOutputStream countingOutputStream = new CountingOutputStream(new NullOutputStream());
        try {
            final GZIPOutputStream gzip = new GZIPOutputStream(countingOutputStream);
            gzip.write(bytesUnCompressed);
            gzip.close();
        } catch (final ClosedByInterruptException e) {
            throw DefaultFileAccessHandler.wrapClosedByInterruptException(e);
        } catch (final IOException e) {
            throw new WTFException(e);
        }
        // Example: a 600 KiB batch that gzips to 40 KiB returns false, so jobs keep being added
        // until the size or count limit is hit.
        if (countingOutputStream.transferedBytes() < 100 * 1024) {
            return false;
        }
        return true;
    }

    /**
     * Confirmed entries go into done; refused ones are held back for an hour; a TransportException
     * from the request propagates to send.
     */
    protected void sendBatchRequest(final List<TrackDataItemLogEntry> done, UpdateClientBatchRequest br) throws InterruptedException, TransportException {
        try {
            getUpdateClient().batchRequest(br);
            for (JobRequest j : br.getJobs()) {
                if (j instanceof TrackItemJobRequest) {
                    // Only a response parameter of Boolean true counts as accepted; false, null or
                    // anything else delays the entry for one hour.
                    if (Boolean.TRUE.equals(j._getResponse().restoreParameter(TypeRef.BOOLEAN))) {
                        done.add(((TrackItemJobRequest) j).entry);
                    } else {
                        ((TrackItemJobRequest) j).entry.setDoNotSendBefore(Time.systemIndependentCurrentJVMTimeMillis() + 60 * 60 * 1000l);
                        getUpdateClient().getLogger().warning("Server refused to accept the item and/or cannot handle the sent type: " + j.toString() + " - do not send again before " + new Date(((TrackItemJobRequest) j).entry.getDoNotSendBefore()));
                    }
                }
            }
        } catch (RuntimeException e) {
            // failed to send batch request.
            getUpdateClient().getLogger().log(e);
            // slow down processing for 2 minutes.
            doNotSendAnythingUntil.set(Math.max(doNotSendAnythingUntil.get(), Time.systemIndependentCurrentJVMTimeMillis() + 120000l));

            // retry entries in about one hour
            for (JobRequest j : br.getJobs()) {
                // After a runtime failure, every job's entry is delayed by an hour. None are added
                // to done, so all of them stay in the backlog.
                if (j instanceof TrackItemJobRequest) {
                    ((TrackItemJobRequest) j).entry.setDoNotSendBefore(Time.systemIndependentCurrentJVMTimeMillis() + 60 * 60 * 1000l);
                }
            }
        }
    }

    /**
     * Rewrites the whole list under the lock. I/O, storage and runtime errors are logged and not
     * thrown, so callers go on with the in-memory list.
     */
    protected void writeEntries() {
        synchronized (this) {
            try {

                getUpdateClient().getLogger().info("Write Track Data Entries: " + getEntries().size());
                write(getEntries(), getFile());

            } catch (final ExtIOException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            } catch (final StorageException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            } catch (final RuntimeException e) {
                getUpdateClient().getLogger().exception("Exception in TrafficTracker.writeEntries", e);
            }
        }

    }

    /**
     * Serializes the list to a JSON byte array and hands it to the file system's secureWrite.
     */
    public void write(List<TrackDataItemLogEntry> entries, File file) throws ExtIOException, StorageException {

        getUpdateClient().getFileSystem().secureWrite(file, JSonStorage.serializeToJsonByteArray(entries), true);
    }

    /**
     * Loads the backlog once; later calls return at once because entries is then non-null.
     */
    public void initOnce() {
        synchronized (this) {
            if (entries != null) {

                return;
            }

            this.entries = new NonInterruptibleRunnable<List<TrackDataItemLogEntry>, RuntimeException>() {

                @Override
                public List<TrackDataItemLogEntry> run() throws RuntimeException, InterruptedException {
                    // A missing file, a read error or an interrupt all lead to a null result,
                    // which becomes an empty list below.
                    if (getFile().isFile()) {
                        try {
                            return read(getFile());
                        } catch (final ExtIOException e) {
                            getUpdateClient().getLogger().exception("Exception in TrafficTracker.TrafficTracker", e);
                        } catch (InterruptedException e) {
                            getUpdateClient().getLogger().exception("Exception in TrafficTracker.TrafficTracker", e);
                        }
                    }
                    return null;
                }
            }.startAndWait();
            // A sender is started only if stored entries were found; an empty backlog waits for
            // the first push.
            if (this.entries == null) {
                entries = new ArrayList<TrackDataItemLogEntry>();
            } else {
                if (this.entries.size() > 0) {
                    ensureThread();
                }
            }
            // If the server time is already synced, the loaded entries' time values are aligned
            // right away instead of waiting for the next sync event.
            if (updateClient.getServerTime().isSynced()) {
                onTimeSync(getUpdateClient().getServerTime());
            }
        }

    }

    protected List<TrackDataItemLogEntry> getEntries() {
        return entries;
    }

    /**
     * Returns null for a null path or a path that is not a regular file; otherwise the JSON
     * content is parsed into a list of entries.
     */
    public List<TrackDataItemLogEntry> read(File file) throws ExtIOException, InterruptedException {
        if (file != null && file.isFile()) {

            final String json = getUpdateClient().getFileSystem().readFileToString(file);
            return JSonStorage.restoreFromString(json, new TypeRef<ArrayList<TrackDataItemLogEntry>>() {
            });
        }
        return null;
    }

    /**
     * Always true here; pushItem checks it first and drops items when it returns false.
     */
    public boolean isEnabled() {
        return true;
    }

    /**
     * Null in gives null out; any other throwable is wrapped in a new ExceptionTrackData.
     */
    public ExceptionTrackData wrap(Throwable throwable) {
        if (throwable == null) {
            return null;
        }
        return new ExceptionTrackData(throwable);
    }

    /**
     * syncs all SyncedTime values of the stored entries with the server time.
     */
    public void onTimeSync(final ServerTimeHandler serverTimeHandler) {
        // Any runtime failure in the whole pass is reported through trackException and logged, so
        // a bad time value never reaches the caller of onTimeSync.
        try {
            synchronized (this) {
                // Returns without doing anything before initOnce has created the list.
                if (getEntries() == null) {
                    return;
                }
                Iterator<TrackDataItemLogEntry> it = getEntries().iterator();
                final AtomicBoolean writeRequired = new AtomicBoolean(false);
                try {
                    while (it.hasNext()) {

                        TrackDataItemLogEntry entry = it.next();
                        if (entry == null) {
                            // bad item
                            writeRequired.set(true);
                            it.remove();
                            continue;
                        }
                        try {
                            AbstractTrackDataItem item = entry._getItem();
                            // Visits the item's object graph by reflection and calls sync on each
                            // non-null value whose declared type is a SyncedTime.
                            ReflectionUtils.walkThroughObject(item, new ReflectionUtils.WalkThroughObjectCallBack() {

                                @Override
                                public void onObject(String path, Type type, Object obj) {

                                    if (type != null && type instanceof Class) {
                                        if (SyncedTime.class.isAssignableFrom((Class) type)) {

                                            if (obj != null) {
                                                // sync returns true when it changed the value; that
                                                // marks the file to be rewritten.
                                                if (((SyncedTime) obj).sync(serverTimeHandler)) {

                                                    writeRequired.set(true);
                                                }
                                            }
                                        }
                                    }
                                }

                            });

                        } catch (CannotRestoreItemException e) {
                            // bad item
                            it.remove();
                            writeRequired.set(true);
                            getUpdateClient().getLogger().log(e);
                        } catch (RuntimeException e) {
                            // bad time stamp

                            getUpdateClient().trackException(e);
                            // A single entry with a bad time value is reported and kept, and the
                            // loop goes on with the next entry.
                            getUpdateClient().getLogger().log(e);

                        }
                    }
                } finally {
                    // Writes once after the loop when any entry was removed or changed, even if
                    // the loop ended early with an exception.
                    if (writeRequired.get()) {
                        writeEntries();
                    }
                }
            }

        } catch (RuntimeException e) {
            // bad time stamp
            getUpdateClient().trackException(e);
            getUpdateClient().getLogger().log(e);

        }
    }

}
