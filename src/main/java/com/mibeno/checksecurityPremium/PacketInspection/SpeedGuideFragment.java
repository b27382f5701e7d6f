/*
 * Shows the SpeedGuide ports database (www.speedguide.net), where the services and known
 * threats behind a TCP/UDP port number can be looked up, e.g. the ports of the captured sessions.
 * The page is loaded in the screen's own WebView, which keeps followed links inside the view. The
 * back button pops this screen off the fragment back stack.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.mibeno.checksecurityPremium.R;

public class SpeedGuideFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.speed_guide, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Speed guide");

		WebView sg_view = (WebView) getActivity().findViewById(R.id.sg_webview);
		sg_view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		sg_view.getSettings().setJavaScriptEnabled(true);
		sg_view.loadUrl("https://www.speedguide.net/ports.php");

		ImageButton back = (ImageButton) getActivity().findViewById(R.id.sg_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStackImmediate(null, 0);
			}
		});
	}
}
