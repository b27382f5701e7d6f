/*
 * Holds one captured session of the Traffic inspection list: protocol, session number, source and
 * destination IP, source and destination port labels and the organisation of the remote host.
 * ListPIUpdate in LocalVPNServices fills it and PacIns_adaptater shows it.
 */
package com.mibeno.checksecurityPremium.PacketInspection;

class PacIns_item {

	private String proto;
	private String numberSession;
	private String sip;
	private String dip;
	private String sport;
	private String dport;
	private String info;

	String getProto() {
		return proto;
	}

	void setProto(String proto) {
		this.proto = proto;
	}

	String getNumberSession() {
		return numberSession;
	}

	void setNumberSession(String numberSession) {
		this.numberSession = numberSession;
	}

	String getSip() {
		return sip;
	}

	void setSip(String sip) {
		this.sip = sip;
	}

	String getDip() {
		return dip;
	}

	void setDip(String dip) {
		this.dip = dip;
	}

	String getSport() {
		return sport;
	}

	void setSport(String sport) {
		this.sport = sport;
	}

	String getDport() {
		return dport;
	}

	void setDport(String dport) {
		this.dport = dport;
	}

	String getInfo() {
		return info;
	}

	void setInfo(String info) {
		this.info = info;
	}
}
