/*
 * Loads the URL given to newInstance into a WebView, with an overlay shown while each page loads
 * and a back icon that pops the fragment back stack. onCreateView only binds views, and
 * onViewCreated wires the client and listener and then loads the URL read from the arguments.
 */
package com.torritix.android.fota.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.torritix.android.fota.R;

/**
 * A webview for desired addresses
 */

public class WebFragment extends Fragment {

    public static final String TAG = "com.torritix.android.fota.fragments.WebFragment";

    /**
     * Bundle key under which newInstance stores the URL and onViewCreated reads it.
     */
    private static final String ARG_URL = WebFragment.class.getName() + "args.URL";

    private WebView webView;
    private View backButton, progressOverlay;

    public static WebFragment newInstance(String url) {

        Bundle args = new Bundle();
        args.putString(ARG_URL, url);

        WebFragment fragment = new WebFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_web, container, false);
        backButton = v.findViewById(R.id.backIcon);
        webView = v.findViewById(R.id.webView);
        progressOverlay = v.findViewById(R.id.progressOverlay);

        return v;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        // The overlay is visible from onPageStarted until onPageFinished; the null checks allow a
        // layout without an overlay view.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if(progressOverlay != null) progressOverlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if(progressOverlay != null) progressOverlay.setVisibility(View.GONE);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the most recent back-stack entry; nothing happens when no
                // FragmentManager is available.
                FragmentManager fm = getFragmentManager();
                if (fm != null) {
                    fm.popBackStack();
                }
            }
        });

        Bundle args = getArguments();
        String url = null;

        if(args != null)
            url = args.getString(ARG_URL);

        // Loading starts only after the client is set, so the first page's start and finish events
        // already drive the overlay.
        webView.loadUrl(url);
    }
}
