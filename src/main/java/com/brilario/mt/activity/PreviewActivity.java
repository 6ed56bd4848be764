/*
 * Shows a full-screen WebView whose page comes from LocalStorageWebClient and is chosen by which
 * extra the launching intent carries. Each static starter sets exactly one extra. onStart checks
 * "code" first, treats a missing "docId" as a request for a DOCTYPE preview, and otherwise loads
 * the stored document. The page loads on every onStart, so returning to the screen reloads it.
 */
package com.brilario.mt.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.brilario.android.activity.BaseActivity;
import com.brilario.mt.dom.MTDocument;

public class PreviewActivity extends BaseActivity
{
    public static void show(final Context ctx, long docId)
    {
        Intent intent = new Intent(ctx, PreviewActivity.class);
        intent.putExtra("docId", docId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    public static void showCurrent(final Context ctx, MTDocument.DOCTYPE type)
    {
        Intent intent = new Intent(ctx, PreviewActivity.class);
        // The DOCTYPE travels as its ordinal and is read back through values()[ordinal] in
        // onStart.
        intent.putExtra("type", type.ordinal());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
    
    public static void showIncassDetails(final Context ctx, final String code)
    {
        Intent intent = new Intent(ctx, PreviewActivity.class);
        intent.putExtra("code", code);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    MTDocument.DOCTYPE type = null;
    private WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        webview = new WebView(this);
        webview.setWebViewClient(new LocalStorageWebClient());

        setContentView(webview);
    }

    @Override
    protected void onStart () {
        super.onStart();

        // An intent without extras names nothing to show, so onStart throws
        // IllegalArgumentException.
        if (getIntent() == null || getIntent().getExtras() == null) {
            throw new IllegalArgumentException();
        }

        if (getIntent().getExtras().containsKey("code"))
        {
            webview.loadUrl(LocalStorageWebClient.incassUrl(getIntent().getExtras().getString("code")));
        }
        else if (!getIntent().getExtras().containsKey("docId"))
        {
            // This branch runs when neither "code" nor "docId" is present; a missing "type" reads
            // as 0, the first DOCTYPE.
            type = MTDocument.DOCTYPE.values()[getIntent().getExtras().getInt("type")];
            webview.loadUrl(LocalStorageWebClient.previewUrl(type));
        }
        else
        {
            Long docId = getIntent().getExtras().getLong("docId");
            webview.loadUrl(LocalStorageWebClient.documentUrl(docId));
        }
    }
}
