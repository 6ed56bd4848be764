/*
 * Drives a client-side update sync against a server. sync picks slow or fast mode from the
 * provider's last-sync record, runs syncUpdateClient, and then reports to listeners through
 * onComplete, onCancel or onException. In a slow sync, DataIterator reads the local data class by
 * class in pages of at most MAX_OBJECTS_SEND items, and each page is sent as ADD commands; the
 * server's first reply can also turn a fast request into a slow one. After that, the server's
 * commands are applied through the provider by execCmd and answered with statuses until a final
 * message is exchanged. The message id, the per-class results and the slow flag are instance
 * fields reset at the start of each syncUpdateClient, so overlapping sync calls on one instance
 * would share them.
 */
package com.brilario.core.xsync.client;

import android.util.Log;

import com.brilario.core.xsync.core.Cmd;
import com.brilario.core.xsync.core.CmdType;
import com.brilario.core.xsync.core.Init;
import com.brilario.core.xsync.core.LastSync;
import com.brilario.core.xsync.core.Status;
import com.brilario.core.xsync.core.StatusCode;
import com.brilario.core.xsync.core.SyncMsg;
import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.UidImpl;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncItem;
import com.brilario.mt.MT;
import com.brilario.mt.R;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Subclasses supply provider, invoke and isInSession from XSyncClient, and this class builds the
 * message flow on top of them.
 */
public abstract class DefaultClient implements XSyncClient {

    private static final String LOG_TAG = "XSync";

    /**
     * Page size for DataIterator, so one outgoing message carries at most this many ADD commands.
     */
    public static final int MAX_OBJECTS_SEND = 100;
    /**
     * Sent in every message and compared part by part with the server's version in
     * processInitMessage.
     */
    public static final String VERSION = "1.10";

    /**
     * The copy-on-write set lets listeners be added or removed while a notification loop is
     * iterating, and a listener added twice is kept once.
     */
    private Set<ProgressListener> listeners = new CopyOnWriteArraySet<ProgressListener>();
    /**
     * Per-class counters for the current sync, keyed by the item's content class; they are cleared
     * at the start of syncUpdateClient and exposed read-only through getResults.
     */
    private HashMap<Class, SyncResult> results = new HashMap<Class, SyncResult>();

    /**
     * Id of the message being built; it starts at 1 and grows by one per exchange, and the value 1
     * marks the init exchange in the upload loop.
     */
    private int msgId = 1;

    /**
     * True when the running sync uploads local data; it is taken from the request and switched on
     * when the server answers a fast request with slow.
     */
    protected boolean slowSyncType;

    public boolean isSlowSyncType() {
        return slowSyncType;
    }

    public void sync() throws IOException {
        Log.d(LOG_TAG, "Enter to sync()");
        // Fast unless the provider has no previous sync or the previous one failed; see
        // resolveSyncType.
        SyncType syncType = resolveSyncType();

        Log.d(LOG_TAG, "Requested sync type: " + syncType.name());

        try {
            // Only the two client-update types are handled, and any other value goes to the
            // XSyncException branch below.
            switch (syncType) {
                case SLOW_UPDATE_CLIENT: {
                    syncUpdateClient(true);
                    break;
                }
                case FAST_UPDATE_CLIENT: {
                    syncUpdateClient(false);
                    break;
                }
                default:
                    throw new XSyncException("Unsupported sync type: " + syncType.name());
            }

            // Listeners get a read-only view of the live results map, not a copy, and an exception
            // from one listener is swallowed so the rest still hear of completion.
            Collection<SyncResult> collection = Collections.unmodifiableCollection(results.values());

            for (ProgressListener listener : listeners) {
                try {
                    listener.onComplete(collection);
                } catch (Throwable ignore) {
                    // do nothing ...
                }
            }
        } catch (InterruptedException e) {
            // Interruption counts as a cancel: the provider's cancel is called and every listener
            // gets onCancel, with no rollback in this branch.
            try {
                provider().cancel();
            } catch (XSyncException originEx) {
                Log.e(LOG_TAG, originEx.getMessage(), e);
            }
            for (ProgressListener listener : listeners) {
                Log.v(LOG_TAG, "Cancel sync");
                listener.onCancel();
            }
        } catch (XSyncException e) {
            // With an open session and a failure that did not come from the server, an error
            // message holding the exception text is sent to the server, and any failure while
            // sending it is ignored; handleClientException then rolls back.
            if (isInSession()) {
                if (e.getThrown() != XSyncException.DestType.SERVER_EXCEPTION) {
                    SyncMsg errMsg = emptyMessage(msgId);
                    errMsg.setError(new com.brilario.core.xsync.core.Error());
                    errMsg.getError().setDescription(e.toString());
                    try {
                        invoke(errMsg);
                    } catch (Exception ignore) {
                    }
                }
            }
            handleClientException(e);
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            // The provider's cancel is called for every I/O failure, and a failure of that cancel
            // is ignored.
            try {
                provider().cancel();
            } catch (XSyncException ignore) {
            }
            // Only interrupted I/O counts as a cancel. Other I/O failures are logged and reported
            // to listeners as exceptions.
            if (e instanceof InterruptedIOException) {
                for (ProgressListener listener : listeners) {
                    Log.v(LOG_TAG, "Cancel sync");
                    listener.onCancel();
                }
            } else {
                for (ProgressListener listener : listeners) {
                    try {
                        listener.onException(new XSyncException(e));
                    } catch (Throwable ignore) {
                        // do nothing ...
                    }
                }
            }
        } catch (RuntimeException e) {
            // Unchecked failures are rolled back and reported like client errors; this includes
            // the RuntimeException that DataIterator wraps around a provider XSyncException.
            handleClientException(e);
        }
    }

    /**
     * Logs the exception, asks the provider to roll back while ignoring any failure there, then
     * passes it to each listener, wrapping anything that is not already an XSyncException.
     */
    private void handleClientException(Exception e) {
        Log.e(LOG_TAG, e.getMessage(), e);
        try {
            provider().rollback();
        } catch (Throwable ignore) {
            // do nothing ...
        }
        for (ProgressListener listener : listeners) {
            try {
                listener.onException(e instanceof XSyncException ? (XSyncException) e : new XSyncException(e));
            } catch (Throwable ignore) {
                // do nothing ...
            }
        }
    }

    public void addListener(ProgressListener progressListener) {
        listeners.add(progressListener);
    }

    public void removeListener(ProgressListener progressListener) {
        listeners.remove(progressListener);
    }

    /**
     * Sets the interrupt flag of the calling thread. checkInterrupted turns that flag into an
     * InterruptedException, and interruptible I/O may end with InterruptedIOException; sync
     * reports both as a cancel. The flag reaches a running sync only when this is called on the
     * thread running it.
     */
    public void cancel() {
        synchronized (Thread.currentThread()) {
            try {
                Thread.currentThread().interrupt();
            } catch (Throwable ignore) {
                // do nothing ...
            }
        }
    }

    public Collection<SyncResult> getResults() {
        return Collections.unmodifiableCollection(results.values());
    }

    /**
     * Runs one update sync in three phases: an init exchange, an optional upload of all local
     * items, and a loop that applies server commands until the final message. The init is either
     * sent alone (fast mode, or slow mode with no local data) or carried by the first upload
     * message, which is why processInitMessage also runs at msgId 1 inside the upload loop.
     */
    protected void syncUpdateClient(boolean slow) throws XSyncException, InterruptedException, IOException {
        Log.d(LOG_TAG, "enter to syncUpdateClient(" + slow + ")");
        // Resetting this state lets one instance run successive syncs.
        msgId = 1;
        results.clear();
        this.slowSyncType = slow;
        SyncMsg syncMsg = emptyMessage(msgId);
        syncMsg.setInit(buildInit(slow ? SyncType.SLOW_UPDATE_CLIENT : SyncType.FAST_UPDATE_CLIENT));

        for (ProgressListener listener : listeners) {
            listener.onBeginSync(syncMsg.getInit().getSyncType());
        }

        // The total over all classes in the provider's sequence is both the expected count in the
        // init and the denominator passed to onProgressSend.
        Class classes[] = provider().sequence();
        int total = 0;
        for (Class clazz : classes) {
            total += provider().count(clazz);
        }
        syncMsg.getInit().setExpectedObjectsNumber(total);

        Iterator<List<XSyncItem>> dataIterator = null;

        // The iterator is built here only for a requested slow sync; its constructor already
        // fetches the first page, so hasNext below shows whether any local data exists.
        if (slow) {
            dataIterator = new DataIterator(this, MAX_OBJECTS_SEND);
        }

        checkInterrupted();

        SyncMsg serverMessage = null;
        int expectedSyncObjects = 0;

        // Init-only path: in slow mode with nothing to upload, the init is also marked final and
        // carries an empty command list.
        if (dataIterator == null || !dataIterator.hasNext()) {
            Log.d(LOG_TAG, "Data iterator have no data. Send empty init message");
            if (slow) {
                syncMsg.setCmds(new LinkedList<Cmd>());
                syncMsg.setFinalMsg(true);
            }
            serverMessage = invoke(syncMsg);
            checkInterrupted();
            checkServerException(syncMsg, serverMessage);
            SyncType use = processInitMessage(syncMsg, serverMessage);
            expectedSyncObjects = serverMessage.getInit().getExpectedObjectsNumber();
            Log.d(LOG_TAG, "Server sync type: " + use.name());
            // The server upgraded a fast request to slow, so local data must now be uploaded. If
            // there is none, an empty final message is sent at once and its response becomes
            // serverMessage for the command phase; otherwise the upload loop below sends the data.
            if (!slow && use == SyncType.SLOW_UPDATE_CLIENT) {
                this.slowSyncType = true;
                dataIterator = new DataIterator(this, MAX_OBJECTS_SEND);
                if (!dataIterator.hasNext()) {
                    // ++msgId makes this message id 2, right after the init's id 1, and the
                    // increment below then moves msgId to 3.
                    syncMsg = emptyMessage(++msgId);
                    syncMsg.setMsgId(msgId);
                    syncMsg.setCmds(new LinkedList<Cmd>());
                    syncMsg.setFinalMsg(true);
                    serverMessage = invoke(syncMsg);
                    checkInterrupted();
                    checkServerException(syncMsg, serverMessage);
                }
            }

            msgId++;
        }

        if (dataIterator != null && dataIterator.hasNext()) {
            Log.d(LOG_TAG, "Send client data");
            SyncResultImpl result = null;
            int processed = 0;
            while (dataIterator.hasNext()) {
                // The type must be read before next(), because next prefetches the following page
                // and can move returnedType on to the next class.
                Class currentType = ((DataIterator) dataIterator).getReturnedType();
                List<XSyncItem> items = dataIterator.next();

                checkInterrupted();

                // A new result starts whenever a page's class differs from the previous page's
                // class; pages of one class arrive together, so each uploaded class gets one
                // entry.
                if (result == null || !result.type.equals(currentType)) {
                    result = new SyncResultImpl();
                    result.type = currentType;
                    results.put(currentType, result);
                }

                // local counts the items sent, and it is reported as getContainsBeforeSync.
                result.local += items.size();

                // After the init-only path, syncMsg still holds the old init id, so a fresh
                // message is made. When the init has not been sent yet, ids match and the first
                // page rides in the init message itself with id 1.
                if (syncMsg.getMsgId() < msgId) {
                    syncMsg = emptyMessage(msgId);
                    syncMsg.setMsgId(msgId);
                }

                syncMsg.setCmds(new LinkedList<Cmd>());

                // Command ids restart at 1 in each message, so a full page of 100 items gets ids 1
                // to 100.
                int cmdId = 1;
                for (XSyncItem item : items) {
                    Cmd cmd = new Cmd();
                    cmd.setCmdId(cmdId);
                    cmd.setType(CmdType.ADD);
                    cmd.setItem(item);
                    cmd.setKey(provider().getGuid(item).toString());

                    syncMsg.getCmds().add(cmd);
                    cmdId++;
                }

                // Only the last page is marked final, and only the response to that page is kept
                // as serverMessage for the command phase.
                if (!dataIterator.hasNext()) {
                    syncMsg.setFinalMsg(true);
                }
                // remote processed
                SyncMsg responseMsg = invoke(syncMsg);
                checkInterrupted();
                processed += items.size();
                // send notification about progress
                for (ProgressListener listener : listeners) {
                    listener.onProgressSend(processed, total);
                }

                checkServerException(syncMsg, responseMsg);

                // msgId 1 here means the init travelled with this first page, so this reply
                // carries the server's init and version.
                if (msgId == 1) {
                    processInitMessage(syncMsg, responseMsg);
                    expectedSyncObjects = responseMsg.getInit().getExpectedObjectsNumber();
                }

                // Each upload reply must carry statuses, any status with an error aborts the sync,
                // and commands are accepted only in reply to the final page.
                if (responseMsg.getStatuses() == null) {
                    throw new XSyncException("Bad response format. Expected statuses message", XSyncException.DestType.CLIENT_EXCEPTION);
                }

                for (Status status : responseMsg.getStatuses()) {
                    if (status.getError() != null) {
                        throw new XSyncException();
                    }
                }

                if (responseMsg.getCmds() != null) {
                    if (!syncMsg.isFinalMsg()) {
                        throw new XSyncException("Unexpected Cmd tag", XSyncException.DestType.CLIENT_EXCEPTION);
                    }
                }

                if (syncMsg.isFinalMsg()) {
                    serverMessage = responseMsg;
                }
                msgId++;
            }
        }
        checkInterrupted();
        Log.d(LOG_TAG, "Synchronization...");
        int synced = 0;
        // Each round applies the server's commands and answers with one status per command. This
        // repeats until the server's message is final; the provider then commits, and the final
        // reply sent after that ends the loop.
        while (true) {
            Class currentType = null;
            SyncMsg sendMessage = emptyMessage(msgId);
            sendMessage.setMsgId(msgId);
            // Every command is applied before the reply is sent, and an exception from execCmd
            // aborts the whole sync, which ends in rollback.
            if (serverMessage.getCmds() != null && serverMessage.getCmds().size() > 0) {
                sendMessage.setStatuses(new LinkedList<Status>());
                for (Cmd cmd : serverMessage.getCmds()) {
                    checkInterrupted();
                    Status status = execCmd(cmd);
                    sendMessage.getStatuses().add(status);
                }
                synced += serverMessage.getCmds().size();
                Cmd cmd = serverMessage.getCmds().get(0);
                // Only the first command's class is used, and only to decide that progress is
                // reported; DELETE commands carry their class directly instead of an item.
                currentType = cmd.getType() != CmdType.DELETE ? cmd.getItem().content().getClass() : cmd.getClassName();
            }
            // Commit happens once, when the server's message is final, and before the final reply
            // is sent.
            if (serverMessage.isFinalMsg()) {
                provider().commit();
                sendMessage.setFinalMsg(true);
            }

            if (currentType != null) {
                for (ProgressListener listener : listeners) {
                    Log.v("ASSISTEX", "Progress sync: " + synced + "/" + expectedSyncObjects);
                    listener.onProgressSync(synced, expectedSyncObjects);
                }
            }

            serverMessage = invoke(sendMessage);
            checkServerException(serverMessage, serverMessage);
            if (sendMessage.isFinalMsg()) {
                break;
            }
            msgId++;
        }
    }

    /**
     * Every outgoing message gets its id and this client's VERSION here.
     */
    protected SyncMsg emptyMessage(int msgId) {
        SyncMsg msg = new SyncMsg();
        msg.setMsgId(msgId);
        msg.setVersion(VERSION);
        return msg;
    }

    /**
     * Applies one server command through the provider and returns an OK status with the command's
     * id and type, updating the per-class counters as a side effect. ADD statuses also carry the
     * guid of the saved item. A DELETE whose object is not found still returns OK without being
     * counted.
     */
    protected Status execCmd(Cmd cmd) throws XSyncException {
        Status status = new Status();
        status.setCmdId(cmd.getCmdId());
        status.setType(cmd.getType());
        try {
            switch (cmd.getType()) {
                case ADD: {
                    XSyncItem item = provider().save(cmd.getItem());
                    status.setKey(provider().getGuid(item).toString());
                    SyncResultImpl result = lazyInitSyncResult(item.content().getClass());
                    result.added++;
                    break;
                }
                case UPDATE: {
                    // UPDATE needs the key so that the guid can be assigned to the item before the
                    // item is updated.
                    if (cmd.getKey() == null) {
                        throw new XSyncException("The key not defined " + cmd.toString());
                    }
                    provider().setGuid(cmd.getKey(), cmd.getItem());
                    provider().update(cmd.getItem());
                    SyncResultImpl result = lazyInitSyncResult(cmd.getItem().content().getClass());
                    result.updated++;
                    break;
                }
                case DELETE: {
                    XSyncItem item = provider().findObject(cmd.getClassName(), new UidImpl(cmd.getKey()));
                    if (item != null) {
                        provider().delete(item);
                        SyncResultImpl result = lazyInitSyncResult(item.content().getClass());
                        result.deleted++;
                    }
                    break;
                }
            }
        } catch (XSyncException e) {
            Log.e(LOG_TAG, "Exception on handle Cmd: " + cmd.toString(), e);
            throw e;
        }

        status.setCode(StatusCode.OK);
        return status;
    }

    /**
     * Returns the result entry for a class and creates a zeroed one on first use, so classes the
     * client never uploaded can also get entries.
     */
    private SyncResultImpl lazyInitSyncResult(Class type) {
        SyncResultImpl syncResult = null;
        Object obj = results.get(type);
        if (obj == null) {
            syncResult = new SyncResultImpl(0, 0, 0, 0, type);
            results.put(type, syncResult);
        } else {
            syncResult = (SyncResultImpl) results.get(type);
        }
        return syncResult;
    }

    protected SyncType resolveSyncType() {
        SyncType ret = SyncType.FAST_UPDATE_CLIENT;
        LastSync lastSync = provider().lastSync();
        if (lastSync == null) {
            ret = SyncType.SLOW_UPDATE_CLIENT;
        } else {
            StatusCode lastSyncStatus = lastSync.status();
            if (lastSyncStatus == StatusCode.SYNC_FAILED) {
                ret = SyncType.SLOW_UPDATE_CLIENT;
            }
        }
        return ret;
    }

    /**
     * Checks version compatibility and decides the effective sync type: slow if either side's init
     * asks for anything other than fast. Throws when the server version is newer, when a version
     * part does not parse, or when either init is missing.
     */
    protected SyncType processInitMessage(SyncMsg sendMessage, SyncMsg responseMessage) throws XSyncException {
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        // The versions are compared part by part as whole numbers, a missing part as 0: "1.10"
        // is newer than "1.9". A server version above this client's means the client is too old.
        dfs.setDecimalSeparator('.');
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setDecimalFormatSymbols(dfs);

        try {
            String[] clientVersion = sendMessage.getVersion().split("\\.");
            String[] serverVersion = responseMessage.getVersion().split("\\.");
            long diff = 0;
            // The loop stops at the first differing part. Example: client 1.10 against server 1.9
            // gives 1-1=0, then 10-9=1, which is accepted; client 1.10 against server 2 gives
            // 1-2=-1, which is rejected.
            for (int i = 0; diff == 0 && i < Math.max(clientVersion.length, serverVersion.length); i++) {
                diff = (i < clientVersion.length ? decimalFormat.parse(clientVersion[i]).longValue() : 0)
                        - (i < serverVersion.length ? decimalFormat.parse(serverVersion[i]).longValue() : 0);
            }

            if (diff < 0) {
                Log.e("ASSISTEX", "Too old version (current: " + sendMessage.getVersion() + ", required: " + responseMessage.getVersion() + ")");
                throw new XSyncException(MT.getContext().getString(R.string.error_xsync_old_version), true);
            }
        } catch (ParseException e) {
            Log.e("ASSISTEX", "Version format error", e);
            throw new XSyncException(e);
        }

        if (sendMessage.getInit() == null || responseMessage.getInit() == null) {
            XSyncException e = new XSyncException("Init error");
            e.setThrown(XSyncException.DestType.CLIENT_EXCEPTION);
            throw e;
        } else if (sendMessage.getInit().getSyncType() != SyncType.FAST_UPDATE_CLIENT ||
                responseMessage.getInit().getSyncType() != SyncType.FAST_UPDATE_CLIENT) {
            return SyncType.SLOW_UPDATE_CLIENT;
        }

        return SyncType.FAST_UPDATE_CLIENT;
    }

    /**
     * Only the response is inspected; an error element in it becomes a SERVER_EXCEPTION, which
     * sync does not echo back to the server.
     */
    protected void checkServerException(SyncMsg sendMessage, SyncMsg responseMessage) throws XSyncException {
        if (responseMessage.getError() != null) {
            Log.e(LOG_TAG, "Server exception: " + responseMessage.getError().getDescription());
            throw new XSyncException(responseMessage.getError().getDescription(), XSyncException.DestType.SERVER_EXCEPTION);
        }
    }

    /**
     * The device id comes from the provider's principal, and the last sync time is included only
     * when a previous sync exists.
     */
    protected Init buildInit(SyncType type) {
        Init init = new Init();
        init.setDevId(provider().principal().deviceId());
        LastSync lastSync = provider().lastSync();
        init.setSyncType(type);
        if (lastSync != null) {
            init.setLastSync(lastSync.time());
        }
        return init;
    }

    /**
     * Reads the flag without clearing it, so later checks and interruptible I/O still see it.
     */
    private void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Pages through the items of every class in the provider's sequence, class by class, reading
     * one page ahead so that hasNext is known before next is called. Each page holds at most limit
     * items of a single class, and empty classes are skipped.
     */
    private static class DataIterator implements Iterator<List<XSyncItem>> {
        boolean hasNext;
        private int limit;
        private int skip;
        private Class currentType;
        private XSyncClient context;
        private Iterator<Class> typeIterator;
        private List<XSyncItem> future;
        private Class returnedType;

        /**
         * The first page is fetched here, so construction already calls the provider and can throw
         * RuntimeException.
         */
        private DataIterator(XSyncClient context, int limit) {
            currentType = null;
            returnedType = null;
            skip = 0;
            future = null;

            this.context = context;
            this.limit = limit;
            LinkedList tmp = new LinkedList<Class>();
            Collections.addAll(tmp, context.provider().sequence());
            this.typeIterator = tmp.iterator();
            future = fakeNext();
            hasNext = future.size() != 0;
        }

        public boolean hasNext() {
            return hasNext;
        }

        /**
         * Returns the prefetched page and fetches the next one in the finally block after the
         * return value is fixed; returns null once the pages run out.
         */
        public List<XSyncItem> next() {
            if (hasNext) {
                try {
                    return future;
                } finally {
                    future = fakeNext();
                    if (future.size() == 0) {
                        hasNext = false;
                    }
                }
            }
            return null;
        }

        public Class getReturnedType() {
            return returnedType;
        }

        /**
         * Example with limit 100 and a class of 250 items: pages of 100 (skip 0), 100 (skip 100),
         * then 50, which is short, so the class ends and the next call moves on to the next class.
         * A class of exactly 100 items gives one full page, then an empty read that makes the
         * recursion move on.
         */
        private List<XSyncItem> fakeNext() {
            if (currentType == null && typeIterator.hasNext()) {
                currentType = typeIterator.next();
                skip = 0;
            } else if (currentType == null) {
                hasNext = false;
                this.remove();
                return new LinkedList<XSyncItem>();
            }
            try {
                List<XSyncItem> tmp = context.provider().allItems(currentType, skip, limit);
                returnedType = currentType;
                if (tmp.size() == 0) {
                    currentType = null;
                    return fakeNext();
                }
                if (tmp.size() == limit) {
                    skip += limit;
                } else {
                    currentType = null;
                }
                return tmp;
            } catch (XSyncException e) {
                // Provider failures are wrapped unchecked because Iterator methods cannot throw
                // XSyncException; sync reports them through its RuntimeException branch.
                throw new RuntimeException(e);
            }
        }

        public void remove() {
            context = null;
        }
    }

    /**
     * Counters for one class; DefaultClient writes the fields directly.
     */
    public static class SyncResultImpl implements SyncResult {

        public SyncResultImpl() {
        }

        public SyncResultImpl(int local, int added, int updated, int deleted, Class type) {
            this.local = local;
            this.added = added;
            this.updated = updated;
            this.deleted = deleted;
            this.type = type;
        }

        /**
         * Number of local items of this class sent during the upload; it stays 0 for classes
         * touched only by server commands.
         */
        private int local;
        private int added;
        private int updated;
        private int deleted;
        private Class type;

        public int getContainsBeforeSync() {
            return local;
        }

        public int getAdded() {
            return added;
        }

        public int getUpdated() {
            return updated;
        }

        public int getDeleted() {
            return deleted;
        }

        public Class getType() {
            return type;
        }
    }
}
