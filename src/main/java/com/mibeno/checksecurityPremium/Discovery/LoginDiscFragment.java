package com.mibeno.checksecurityPremium.Discovery;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.mibeno.checksecurityPremium.Devices;
import com.mibeno.checksecurityPremium.MainActivity;
import com.mibeno.checksecurityPremium.R;

public class LoginDiscFragment extends Fragment {
    private View view;
    private WebView webView;
    private String ip;
    private ImageButton back;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.login_disc, null);

        return view;
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The WebView is looked up through the activity, which works only once the inflated layout
        // is attached, as it is by onActivityCreated.
        webView = getActivity().findViewById(R.id.login_webView);

        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the back key's ACTION_DOWN is consumed; other keys and the matching
                // ACTION_UP pass through.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    return true;
                }
                return false;
            }
        });

        Devices devices = new Devices();
        ip = devices.getIPlocalRouter();
        webView.setWebViewClient(new LoginDiscFragment.MyBrowser());
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // The router page may need scripts, so JavaScript is turned on for this WebView only.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.loadUrl("http://" + ip);

        //transfer WebView to MainActivity
        MainActivity mainActivity = new MainActivity();
        mainActivity.setWebview(webView);

        back = getActivity().findViewById(R.id.login_disc_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getFragmentManager();
                fm.popBackStack();
            }
        });
    }

    /**
     * Loading the URL here and returning true keeps followed links in this WebView instead of
     * passing them to another app.
     */
    private class MyBrowser extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

}
