/*
 * Holds one socket row of the Netstat list: the owning application, its uid and icon, the
 * destination IP, the "Src IP/Port" and "Dst IP/Port" labels, the protocol and the state.
 * NetstatFragment and NetstatFragment1 fill it and NetstatAdapter shows it. Items are ordered by
 * uid, so the lists, sorted and then reversed, show the applications (uids from 10000) before the
 * Android system processes.
 */
package com.mibeno.checksecurityPremium.Netstat;

import android.graphics.drawable.Drawable;

public class NetstatItem implements Comparable<NetstatItem> {

    private String app;
    private String ip;
    private String source;
    private String destination;
    private String protocol;
    private String status;
    private String uid;
    private Drawable icon;

    public String getApp() {
        return app;
    }

    public void setApp(String app) {
        this.app = app;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The decimal uid read from the kernel table, e.g. "10057"; NetstatAdapter parses it.
     */
    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Ascending numeric uid, so rows of the same uid stay together.
     */
    @Override
    public int compareTo(NetstatItem other) {
        return Integer.compare(Integer.parseInt(uid), Integer.parseInt(other.uid));
    }
}
