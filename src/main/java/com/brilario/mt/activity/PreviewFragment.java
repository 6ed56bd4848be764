/*
 * Shows the preview page in a fragment. onCreateView creates the WebView with
 * LocalStorageWebClient, and a page loads only when show() is called. show() therefore needs the
 * view to exist and the arguments to be set.
 */
package com.brilario.mt.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.brilario.android.fragment.BaseFragment;
import com.brilario.mt.activity.order.OrderActivity;
import com.brilario.mt.dom.MTDocument;

public class PreviewFragment extends BaseFragment {

    WebView webview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("ASSISTEX", "onCreateView " + getClass().getName());
        super.onCreateView(inflater, container, savedInstanceState);

        webview = new WebView(getActivity());
        webview.setWebViewClient(new LocalStorageWebClient());

        return webview;
    }

    public void show() {
        Log.d("ASSISTEX", "show previewFragment");
        // A "preview" key selects the stored document by "docId", which reads 0 when absent.
        // Otherwise a blank-document preview loads: RETURN with no "mode", ORDER when "mode" is
        // MODE.ORDER, and STOCK for any other mode.
        if (getArguments().containsKey("preview")) {
            Long docId = getArguments().getLong("docId");
            webview.loadUrl(LocalStorageWebClient.documentUrl(docId));
        }
        else {
            MTDocument.DOCTYPE type = MTDocument.DOCTYPE.RETURN;

            if (getArguments().containsKey("mode")) {
                type = getArguments().get("mode") == OrderActivity.MODE.ORDER ? MTDocument.DOCTYPE.ORDER : MTDocument.DOCTYPE.STOCK;
            }

            webview.loadUrl(LocalStorageWebClient.previewUrl(type));
        }
    }
}
