/*
 * Shows on a map the location stored for one captured session. The list position arrives through
 * the fragment arguments under "pos" and is used in onMapReady to read a latitude and longitude
 * from GetInternetHostInfo. A single azure marker is placed there and the camera is centred on it.
 * The map view's lifecycle is forwarded by hand, and the back button pops this screen.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.mibeno.checksecurityPremium.GetInternetHostInfo;
import com.mibeno.checksecurityPremium.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PacketMap extends Fragment implements OnMapReadyCallback {
	
	private GetInternetHostInfo gih = new GetInternetHostInfo();
	private int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		Bundle bundle = getArguments();
		// Arguments must be present and hold "pos", as PacketInspectionFragment sets them. A
		// missing key reads as 0.
		position = bundle.getInt("pos");
		
		View view = inflater.inflate(R.layout.packet_inspect_map, null);
		
		MapView map = (MapView) view.findViewById(R.id.pi_mapView);
		// MapView does not follow the fragment lifecycle by itself. onCreate and onResume are
		// forwarded here so that it draws and later calls onMapReady.
		map.onCreate(savedInstanceState);
		map.onResume();

		map.getMapAsync(this);
		try {
			  // Initialization failures are only printed, and the view is returned anyway.
			  MapsInitializer.initialize(getActivity().getApplicationContext());
			} catch (Exception e) {
			  e.printStackTrace();
			}
		
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		ImageButton back = (ImageButton)getActivity().findViewById(R.id.pi_servers_map_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        getActivity().getFragmentManager().popBackStackImmediate (null, 0);
			}	
		});
	}

	@Override
	public void onMapReady(GoogleMap map) {

		
		// The same position and the constant 2 select both coordinates. For position 3, the marker
		// uses getLatitude(3,2) and getLongitude(3,2).
		LatLng latlng = new LatLng(gih.getLatitude(position,2), gih.getLongitude(position,2));
		map.addMarker(new MarkerOptions().position(latlng).alpha(0.8f)
				.title("").snippet("Dst Malware"))
				.setIcon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE));
		// Zoom level 9 centres the camera on the marker with the surrounding region in view.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latlng, 9));

	}
}
