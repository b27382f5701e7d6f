/*
 * Holds one unique-IP row, the IP string and its session count, which SBC_details fills and
 * SBC_details_adapter reads.
 */
package com.mibeno.checksecurityPremium.SpyByCountry;

import com.mibeno.checksecurityPremium.PacketInspection.SpyByCountry_item;

public class SBC_details_item extends SpyByCountry_item {

	private String ip;
	private int count;

	SBC_details_item() {
	}

	String getIp() {
		return ip;
	}

	int getCount() {
		return count;
	}

	void setIp(String ip) {
		this.ip = ip;
	}

	void setCount(int count) {
		this.count = count;
	}

}
