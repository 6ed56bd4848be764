/*
 * Displays the bundled release-notes.html asset in a WebView by reading the whole file into memory
 * and passing it to the WebView as HTML data.
 */
package com.brilario.mt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.brilario.android.activity.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReleaseNotes extends BaseActivity {

    private WebView webview;

    public static void show(Context ctx) {
        ctx.startActivity(new Intent(ctx, ReleaseNotes.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        webview = new WebView(this);
        webview.setWebViewClient(new WebViewClient());

        setContentView(webview);

        // If the asset cannot be read, the IOException is swallowed and the WebView stays empty.
        try {
            InputStream inputStream = getAssets().open("release-notes.html");

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                // read returns -1 at the end of the stream; until then each chunk of up to 4096
                // bytes is appended.
                while ((count = inputStream.read(buffer)) >= 0) {
                    outputStream.write(buffer, 0, count);
                }
            }
            finally {
                inputStream.close();
            }
            try {
                // The base URL serves only to resolve relative links in the page.
                // outputStream.toString() decodes the bytes with the platform default charset.
                webview.loadDataWithBaseURL("fake://not/needed", outputStream.toString(), "text/html", "UTF-8", "");
            }
            finally {
                outputStream.close();
            }
        } catch (IOException ex) {
        }

    }
}
