/*
 * Builds a screen that shows one web page under a title bar. newInstance packs the URL and title
 * into the fragment's arguments, and onCreate copies them into fields. onViewCreated uses those
 * fields, so the arguments must be set before the fragment is created. onViewCreated then wires
 * the close button to onClick and loads the page into a WebView with JavaScript enabled. Packets
 * forwarded by FragmentRoot are only logged.
 */
package com.teltatra.incheonjavataxi.fra;

import android.log.Log;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.teltatra.incheonjavataxi.R;

/**
 * Web page (e.g. the sign-up page) with a title bar; closing pops it off the back stack.
 */
public class FragmentWebLink extends FragmentRoot implements View.OnClickListener {

    private static final String ARG_URL = "url";
    private static final String ARG_TITLE = "title";

    private String mUrl;
    private String mTitle;

    public FragmentWebLink() {
        // Required empty public constructor
    }

    /**
     * The values go into the arguments Bundle rather than into constructor parameters. The
     * framework re-creates fragments through the empty constructor and restores their arguments,
     * so the URL and title survive that re-creation.
     */
    public static FragmentWebLink newInstance(String url, String title) {
        FragmentWebLink fragment = new FragmentWebLink();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putString(ARG_TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment created without arguments keeps both fields null. The title stays unset and
        // the null check below skips loading any page.
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
            mTitle = getArguments().getString(ARG_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_weblink, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.textWebLinkTitle)).setText(mTitle);
        view.findViewById(R.id.buttonWebLinkClose).setOnClickListener(this);

        WebView webView = view.findViewById(R.id.webViewLink);
        // Links open inside this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The URL is logged before the null check, so a missing URL still produces a "load null"
        // line.
        Log.log(getClass(), "load " + mUrl);
        if (mUrl != null) webView.loadUrl(mUrl);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonWebLinkClose) {
            // popBackStack is asynchronous. The top back-stack entry is removed on the fragment
            // manager's next pass, not before this method returns.
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void APPOnReceivePacket(byte cmd, byte[] data, String json) {
        // This screen reacts to no command; the override only records which command arrived.
        Log.log(getClass(), "APPOnReceivePacket " + cmd);
    }
}
