/*
 * Holds one discovery row (icon resource id, address label, hostname, MAC and vendor) that can be
 * written to and rebuilt from a Parcel.
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.os.Parcel;
import android.os.Parcelable;

class IPitem implements Parcelable {
    private int IMGdisc;
    private String IPaddress;
    private String Hostname;
    private String Mac;
    private String Vendor;

    /**
     * Reads in the same order writeToParcel writes: one int, then four strings. Changing one order
     * without the other mixes up the fields.
     */
    IPitem(Parcel in){
        IMGdisc = in.readInt();
        IPaddress = in.readString();
        Hostname = in.readString();
        Mac = in.readString();
        Vendor = in.readString();
    }

    /**
     * All fields start null or 0; DiscoverAsync fills them with the setters.
     */
    IPitem(){
    }

    int getIMGdisc() {return this.IMGdisc;}

    void setIMGdisc(int imgid) {this.IMGdisc = imgid;}

    String getIPaddress() {return this.IPaddress;}

    /**
     * Holds a display label rather than always a bare address, for example "Not Available - (ip)"
     * or the address followed by "(My device)".
     */
    void setIPaddress(String ip){this.IPaddress = ip;}

    public String getHostname() {return this.Hostname;}

    public void setHostname(String hostname) {
        this.Hostname = hostname;
    }

    public String getMac() {return this.Mac;}

    public void setMac(String mac) {this.Mac = mac;}

    public String getVendor() {return this.Vendor;}

    public void setVendor(String vendor) {this.Vendor = vendor;}

    public static final Creator<IPitem> CREATOR = new Creator<IPitem>() {
        @Override
        public IPitem createFromParcel(Parcel in) {
            return new IPitem(in);
        }

        @Override
        public IPitem[] newArray(int size) {
            return new IPitem[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no special content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(IMGdisc);
        dest.writeString(IPaddress);
        dest.writeString(Hostname);
        dest.writeString(Mac);
        dest.writeString(Vendor);
    }

}
