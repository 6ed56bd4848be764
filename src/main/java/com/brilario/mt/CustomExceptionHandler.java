/*
 * Process-wide crash handler that posts stack traces to a server and then passes the crash to the
 * handler that was installed before it. uncaughtException splits failures three ways. A disk-full
 * SQLite error shows an error screen, tears down the app state and exits. An InterruptedException
 * gets no action. Anything else is uploaded through sendTraceback, waited on for up to ten
 * seconds, and followed by MT.deconfigure and the previous handler. sendTraceback can also report
 * a caught exception on its own.
 */
package com.brilario.mt;

import static com.brilario.mt.Const.LOG_TAG;

import android.database.sqlite.SQLiteFullException;
import android.util.Log;

import com.brilario.android.persistence.PersistenceManager;
import com.brilario.android.transport.SslAuthHttpClient;
import com.brilario.mt.MTProperties.DestinationURL;
import com.brilario.mt.activity.ExceptionActivity;
import com.brilario.mt.sync.SecureHttpClient;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;



public class CustomExceptionHandler implements UncaughtExceptionHandler {


    /**
     * Holds the handler that was the default when this object was built; crashes on the general
     * path are forwarded to it last.
     */
    private UncaughtExceptionHandler defaultHandler;

    public CustomExceptionHandler() {
        super();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread thr, final Throwable e) {
        // Only a message containing the substring past index zero takes this path. exit(0) ends
        // the process here, so defaultHandler is never reached for it.
        if(e instanceof SQLiteFullException && e.getMessage() != null && e.getMessage().indexOf("code 13") > 0) {
            ExceptionActivity.start(e.getMessage(), MT.getContext().getString(R.string.exception_disk_full));
            MT.deconfigure();
            System.exit(0);
        } else if (!(e instanceof InterruptedException)) {
            // the upload reads the URL from the database: it is waited for (bounded) before closing it
            ExecutorService upload = sendTraceback(e);
            upload.shutdown();
            try {
                upload.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            MT.deconfigure();
            defaultHandler.uncaughtException(thr, e);
        }
    }

    public ExecutorService sendTraceback(final Throwable e) {
        // The upload runs on a new background thread; only a crash waits for it to finish.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                final String url;
                try {
                    // MT.properties() throws while the database is not open. In that case the
                    // trace is only logged locally and nothing is sent.
                    url = MT.properties().url(DestinationURL.TRACEBACK);
                } catch (Throwable e2) {
                    try {
                        Log.v(LOG_TAG, e.getMessage(), e);
                    } catch (Throwable e3) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    return;
                }

                try {
                    ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                    PrintWriter out = new PrintWriter(byteOut);
                    e.printStackTrace(out);
                    out.flush();
                    DefaultHttpClient client = new SslAuthHttpClient(null, null);
                    HttpPost post = new HttpPost(url);
                    // Header failures are swallowed, so a missing device id or missing package
                    // info still lets the trace be posted without that header.
                    try {
                        post.addHeader("xsync-device", PersistenceManager.getDatabaseUid());
                        post.addHeader("assistex", MT.getContext().getPackageManager().getPackageInfo(MT.getContext().getPackageName(), 0).versionName);
                    } catch (Throwable e4) {
                    }
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The trace text is decoded with the platform default charset, then
                    // form-encoded as UTF-8 together with the certificate subject, sent as user
                    // when a certificate is present.
                    params.add(new BasicNameValuePair("stacktrace", new String(byteOut.toByteArray())));
                    if (SecureHttpClient.getCertificate() != null) {
                        params.add(new BasicNameValuePair("user", SecureHttpClient.getCertificate().getSubjectX500Principal().toString()));
                    }
                    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
                    post.setEntity(entity);
                    HttpResponse resp = client.execute(post);
                    resp.getEntity().consumeContent();
                } catch (Throwable e5) {
                    // A send failure logs the original throwable, not the send error, and never
                    // escapes the worker thread.
                    Log.e(LOG_TAG, e.getMessage(), e);
                }
            }
        });
        // The caller owns the returned executor; uncaughtException shuts it down before awaiting
        // it.
        return pool;
    }
}
