/*
 * Holds network facts about the phone running the app and about its router. Every field is static,
 * so all Devices instances share one set of values. A value set through one object, such as the
 * local IP written by the network receiver, is what every other object reads. Setters overwrite
 * and getters return whatever was stored last, which is null before any set.
 */
package com.mibeno.checksecurityPremium;

// *************************************************************************************************
// Defines the information attributes for the App Device and the Router
// *************************************************************************************************
public class Devices 
{
	private static String ipwan;
	private static String ipwanAppDevice;
	private static String iplocalAppDevice;
	private static String netmaskLocalRouter;
	private static String hostnameAppDevice;
	private static String ipLocalRouter;
	private static String ipWanRouter;
	private static String modelAppDevice;
	private static String modelRouter;
	private static String connectionTypeRouter;
	private static String ssidRouter;
	
	/**
	 * Writes the connection type into connectionTypeRouter, the same field setInfoRouter writes,
	 * so whichever of the two runs later decides its value.
	 */
	public void setInfoAppDevice(String ip_wan, String ipLocal, String _model, String connection_type) {
		ipwanAppDevice = ip_wan;
		iplocalAppDevice = ipLocal;
		modelAppDevice = _model;
		connectionTypeRouter = connection_type;
	}

	public void setHostnameAppDevice(String name) {
		hostnameAppDevice = name;
	}
	
	public String getHostnameAppDevice() {
		return(hostnameAppDevice);
	}

	public String getIPlocalAppDevice() {
		return(iplocalAppDevice);
	}
	
	public void setIPlocalAppDevice(String ip) {
		iplocalAppDevice = ip;
	}
	
	public String getmodelAppDevice() {
		return(modelAppDevice);
	}

	public void setInfoRouter(String ssid, String ip_wan, String ipLocal, String netmaskLocal, String _model, String connection_type) {
		ssidRouter 				= ssid;
		ipWanRouter 			= ip_wan;
		ipLocalRouter 			= ipLocal;
		netmaskLocalRouter 		= netmaskLocal;
		modelRouter 			= _model;
		connectionTypeRouter 	= connection_type;
	}

	/**
	 * Returns the router WAN address, set by setInfoRouter or by setIpwan with device true.
	 */
	public String getIPwanRouter() {
		return(ipWanRouter);
	}
	
	public String getIPlocalRouter() {
		return(ipLocalRouter);
	}

	public void setIpLocalRouter(String ip) {
		ipLocalRouter = ip;
	}
	
	public String getNetmasklocalRouter() {
		return(netmaskLocalRouter);
	}
	
	public void setNetmaskLocalRouter(String netmask) {
		netmaskLocalRouter = netmask;
	}
	
	/**
	 * With device true the address is stored as the router WAN, with false as the app device WAN;
	 * either way ipwan receives it too, so getIpwan returns the latest of both.
	 */
	public void setIpwan(String ip_wan, boolean device) {
		ipwan = ip_wan;
		if(device == true) ipWanRouter = ipwan; // Router WAN address
		else ipwanAppDevice = ipwan; // App device WAN address
	}
	
	public String getIpwan() {
		return(ipwan);
	}
}
