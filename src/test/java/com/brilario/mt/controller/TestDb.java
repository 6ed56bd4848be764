package com.brilario.mt.controller;

import android.database.sqlite.SQLiteDatabase;

import com.brilario.android.activity.ProgressListener;
import com.brilario.mt.MT;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A new, empty application database for each test, and a wait for the controllers' work. */
public final class TestDb {

    private TestDb() {
    }

    /** Opens a new database as the app's current one; the persistence layer makes its tables. */
    public static void open() throws Exception {
        if (MT.isPmReady()) {
            MT.deconfigure();
        }
        File f = File.createTempFile("mt-test", ".db");
        f.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("create table uid (uid text)");
        db.execSQL("insert into uid values ('test-db')");
        db.close();
        MT.config().setCurrentDbPath(f.getAbsolutePath());
        MT.initPersistenceManager();
    }

    /** A listener whose end (or failure, rethrown) await() waits for. */
    public static class Done<T> extends ProgressListener<T> {
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Throwable error;
        public volatile T result;

        @Override
        public void onEnd(T r) {
            result = r;
            latch.countDown();
        }

        @Override
        public void onException(T r, Throwable e) {
            error = e;
            latch.countDown();
        }

        public T await() throws Exception {
            if (!latch.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("timed out");
            }
            if (error != null) {
                throw new AssertionError(error);
            }
            return result;
        }
    }
}
