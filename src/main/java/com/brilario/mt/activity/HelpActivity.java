/*
 * Shows HTML help pages from the app's "help" asset folder in a full-screen WebView. The asset
 * name arrives as the "file" extra and is loaded on every start. A link clicked in a page is
 * reduced to an asset name and loaded the same way.
 */
package com.brilario.mt.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class HelpActivity extends Activity {

    WebView webview;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called from a context that is not an activity.
     */
    public static void show(Context context, String file) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra("file", file);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webview = new WebView(this);
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the last path segment of the link is kept, so ".../help/intro.html" loads
                // asset "help/intro.html". Returning true stops the WebView's own navigation when
                // the asset loaded; false lets the WebView handle the URL.
                return HelpActivity.this.load(url.substring(url.lastIndexOf('/') + 1));
            }
        });

        setContentView(webview);
    }

    String file;

    @Override
    protected void onStart() {
        super.onStart();

        this.file = (String) getIntent().getExtras().get("file");

        load(this.file);
    }

    private boolean load(String file) {
        try {
            // The whole asset is read into memory in 4 KB chunks and decoded as UTF-8. It returns
            // false if the asset cannot be opened or read.
            InputStream is = getAssets().open("help/" + file);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, count);
                }
            } finally {
                is.close();
            }

            try {
                webview.loadData(new String(bos.toByteArray(), "UTF-8"), "text/html", "UTF-8");
            } finally {
                bos.close();
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
