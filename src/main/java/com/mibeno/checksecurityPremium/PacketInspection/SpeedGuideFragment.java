/*
 * The speed guide: the port numbers the app knows, each with its TCP and UDP service or the
 * malware known to use it (InitPortNumber's tables, loaded at start-up from tcp_ports.txt and
 * udp_ports.txt), to read the ports of the captured sessions (Packet analysis) or any port (Misc).
 * The back button pops this screen off the fragment back stack.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.Malware.InitPortNumber;
import com.mibeno.checksecurityPremium.R;

public class SpeedGuideFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		return inflater.inflate(R.layout.speed_guide, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("Speed guide");

		InitPortNumber ports = new InitPortNumber();
		StringBuilder guide = new StringBuilder();
		for (int port = 1; port <= 65535; port++) {
			String tcp = ports.getTcpInfo(port);
			String udp = ports.getUdpInfo(port);
			if (tcp == null && udp == null)
				continue;
			guide.append(port);
			if (tcp != null)
				guide.append("   TCP: ").append(tcp);
			if (udp != null)
				guide.append("   UDP: ").append(udp);
			guide.append('\n');
		}
		((TextView) getActivity().findViewById(R.id.sg_text)).setText(guide);

		ImageButton back = (ImageButton) getActivity().findViewById(R.id.sg_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().getFragmentManager().popBackStackImmediate(null, 0);
			}
		});
	}
}
