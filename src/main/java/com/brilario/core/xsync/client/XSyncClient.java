package com.brilario.core.xsync.client;

import com.brilario.core.xsync.core.SyncMsg;
import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.XSyncException;
import com.brilario.core.xsync.core.XSyncProvider;

import java.io.IOException;
import java.util.Collection;

public interface XSyncClient {

    /**
     * Returns reference to provider.
     *
     * @return provider
     */
    public XSyncProvider provider();

    /**
     * indicates that client session is started
     *
     * @return TRUE if session is started
     */
    public boolean isInSession();

    /**
     * Send message to server and returns response message
     *
     * @param message message to server
     * @return response message
     * @throws XSyncException on error
     */
    public SyncMsg invoke(SyncMsg message) throws XSyncException, IOException;

    /**
     * Perform synchronization process.
     *
     * @throws IOException on communication error
     */
    public void sync() throws IOException;

    /**
     * Adds progress listener.
     *
     * @param progressListener new progress listener
     */
    public void addListener(XSyncClient.ProgressListener progressListener);

    /**
     * Removes progress listener
     *
     * @param progressListener listener to remove
     */
    public void removeListener(XSyncClient.ProgressListener progressListener);

    /**
     * Cancels sync task.
     */
    public void cancel();

    /**
     * Per-class outcome of a sync. The count before sync is the number of local objects uploaded
     * for that class.
     */
    public static interface SyncResult {
        public int getContainsBeforeSync();

        public int getAdded();

        public int getUpdated();

        public int getDeleted();

        public Class getType();
    }

    public static interface ProgressListener {

        /**
         * The total is the local object count across all synced classes.
         */
        public void onProgressSend(int processed, int total);

        /**
         * The total is the object count announced in the server's init.
         */
        public void onProgressSync(int processed, int total);

        public void onBeginSync(SyncType syncType);

        /**
         * Called once after a sync that ends without error or cancel. The collection cannot be
         * modified.
         */
        public void onComplete(Collection<SyncResult> results);

        public void onCancel();

        public void onException(XSyncException ex);
    }
}
