/*
 * Implements every ProgressListener callback as an empty method, so a subclass can override only
 * the events it needs.
 */
package com.brilario.core.xsync.client;

import com.brilario.core.xsync.core.SyncType;
import com.brilario.core.xsync.core.XSyncException;

import java.util.Collection;

public class ProgressListenerImpl implements XSyncClient.ProgressListener {
    @Override
    public void onProgressSend(int processed, int total) {
    }

    @Override
    public void onProgressSync(int processed, int total) {

    }

    @Override
    public void onBeginSync(SyncType syncType) {
    }

    @Override
    public void onComplete(Collection<XSyncClient.SyncResult> result) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onException(XSyncException ex) {
    }
}
