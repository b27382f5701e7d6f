/*
 * Resolves IP addresses to host name, organisation, city, region, country and coordinates,
 * checking a local cache first and otherwise querying the ipinfo JSON service. Every result is
 * kept in static fields that all instances share. getIPInfo fills per-channel position tables: the
 * opt argument picks the channel and count[opt] picks the next slot. getLocInfo fills only the
 * single ip_lat/ip_long pair. initBuffer and writeBuffer load and save the cache arrays in
 * configGIH.txt, and initCountries loads the code-to-name table used to expand country codes; a
 * Context must be passed first so that these file helpers have one.
 */
package com.mibeno.checksecurityPremium;

import android.content.Context;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class GetInternetHostInfo
{
    /**
     * File helper shared by initBuffer and writeBuffer; initCountries creates its own instance
     * instead.
     */
    private Tools tools = new Tools();
    /**
     * Cache file name, read by initBuffer and rewritten by writeBuffer.
     */
    private String file = "configGIH.txt";

    /**
     * Details of the most recent lookup, overwritten by every getIPInfo or getLocInfo call; "*"
     * marks a value that is not known, and host and org are null after a failed getIPInfo request.
     */
    private static String host;
    private static String org;
    private static String city;
    private static String region;
    private static String country;
    /**
     * Raw loc string from the last response, or "*" when it had none; getIPInfo clears it before
     * each request and reads it after the request completes.
     */
    private static String latlong;

    /**
     * Table sizes, copied from GlobalData on the first initialisation.
     */
    private static int MAXLOC;
    private static int MAXCOUNT;
    private static int MAXHOP;
    private static int MAXCOUNTRY;
    private static int MAXBUFFER;

    /**
     * Coordinates indexed as [slot][opt]: the first index is the position count[opt] had reached,
     * the second is the channel; 1000.0 is written wherever no coordinates are known.
     */
    private static Double[][] latitude;
    private static Double[][] longitude;
    /**
     * Hop coordinates mirrored from channel 1 (hop_lat/hop_long) and channel 3 (the _ext pair),
     * indexed by slot and set back to 1000 by setCountReset.
     */
    private static double hop_lat[];
    private static double hop_long[];
    private static double hop_lat_ext[];
    private static double hop_long_ext[];
    /**
     * Per-slot text details; the slot index is shared by all channels, so a lookup on one channel
     * overwrites the same slot that another channel wrote.
     */
    private static String host_index[];
    private static String org_index[];
    private static String city_index[];
    private static String region_index[];
    private static String country_index[];
    /**
     * Next free slot for each channel; a non-null value also signals that initGlobalVariable has
     * run.
     */
    private static int count[];
    /**
     * Country names and codes at matching indexes, filled from countries.txt by initCountries.
     */
    private static String countryName[];
    private static String countryName_code[];

    /**
     * Result of getLocInfo; 0,0 when no location was found.
     */
    private static double ip_lat;
    private static double ip_long;
    /**
     * Coordinates of the last cache hit or of the last entry added to the cache.
     */
    private static double lat_malmonitor;
    private static double long_malmonitor;

    /**
     * Cache of resolved addresses: entry i of each array belongs to ip_buffer[i], and only the
     * first count_buffer entries are valid.
     */
    private static Double latitude_buffer[];
    private static Double longitude_buffer[];
    private static String ip_buffer[];
    private static String host_buffer[];
    private static String org_buffer[];
    private static String city_buffer[];
    private static String region_buffer[];
    private static String country_buffer[];

    /**
     * Number of cache entries; being static it outlives instances, which is why the cache arrays
     * are allocated only while it is zero.
     */
    private static int count_buffer;

    private static Context context;

    /**
     * Number of non-null responses getIPInfo received since initialisation or the last
     * resetHitJsonCount.
     */
    private static int hitJsonCount;

    public GetInternetHostInfo()
    {

    }

    /**
     * Stores the shared context and allocates the static tables unless an earlier instance already
     * did.
     */
    public GetInternetHostInfo(Context this_context)
    {
        context = this_context;

        initGlobalVariable();
    }

    /**
     * Allocates every static table only once; later calls return at the count check, so existing
     * slots and the cache survive new instances.
     */
    private void initGlobalVariable()
    {
        if (count != null) // if already initialized
            return;

        GlobalData data = new GlobalData();

        MAXLOC = data.getMAXLOC();
        MAXCOUNT = data.getMAXCOUNT();
        MAXHOP = data.getMAXHOP();
        MAXCOUNTRY = data.getMAXCOUNTRY();
        MAXBUFFER = data.getMAXBUFFER();

        latitude = new Double[MAXLOC][MAXCOUNT];
        longitude = new Double[MAXLOC][MAXCOUNT];
        count = new int[MAXCOUNT];
        countryName = new String[MAXCOUNTRY];
        countryName_code = new String[MAXCOUNTRY];

        hop_lat = new double[MAXHOP];
        hop_long = new double[MAXHOP];
        hop_lat_ext = new double[MAXHOP];
        hop_long_ext = new double[MAXHOP];

        host_index = new String[MAXLOC];
        org_index = new String[MAXLOC];
        city_index = new String[MAXLOC];
        region_index = new String[MAXLOC];
        country_index = new String[MAXLOC];

        // Keeps the existing cache arrays when entries are already loaded.
        if (count_buffer == 0)
        {
            latitude_buffer = new Double[MAXBUFFER];
            longitude_buffer = new Double[MAXBUFFER];
            ip_buffer = new String[MAXBUFFER];
            host_buffer = new String[MAXBUFFER];
            org_buffer = new String[MAXBUFFER];
            city_buffer = new String[MAXBUFFER];
            region_buffer = new String[MAXBUFFER];
            country_buffer = new String[MAXBUFFER];
        }

        hitJsonCount = 0;
    }

    public void resetHitJsonCount()
    {
        hitJsonCount = 0;
    }

    public int getHitJsonCount()
    {
        return hitJsonCount;
    }

    /**
     * Same effect as the Context constructor, for an instance built with the empty one.
     */
    public void passGihContext(Context this_context)
    {
        context = this_context;

        initGlobalVariable();
    }

    /**
     * Clears the slot cursor of channel opt, then sets all hop tables and every position of every
     * channel back to 1000, not only those of channel opt.
     */
    public void setCountReset(int opt)
    {
        if (opt > MAXCOUNT)
            return;

        if (count == null)
            initGlobalVariable();

        count[opt] = 0;

        for (int i=0; i<MAXHOP; i++)
        {
           hop_lat[i] = 1000;
           hop_long[i] = 1000;
           hop_lat_ext[i] = 1000;
           hop_long_ext[i] = 1000;

        }

        for (int k=0; k<MAXLOC; k++)
        {
            for (int j=0; j<MAXCOUNT; j++)
            {
               latitude[k][j] = 1000.0;
               longitude[k][j] = 1000.0;
            }
        }
    }

    /**
     * Unlike setCountReset, this touches only column opt of the position tables and leaves the hop
     * tables alone.
     */
    public void setCountResetIndex(int opt) // reset content Lat/Long for Host/Server monitoring
    {
        if (opt > MAXCOUNT)
            return;

        if (count == null)
            initGlobalVariable();

        count[opt] = 0;

        for (int j=0; j<MAXLOC; j++)
        {
            latitude[j][opt] = 1000.0;
            longitude[j][opt] = 1000.0;
        }
    }

    /**
     * Looks up ip_param, stores its details in slot count[opt] of channel opt, and then advances
     * count[opt]. A null or wildcard address gets the 1000 marker. A cached address is copied from
     * the cache. Any other address is fetched from the service and offered to the cache. Nothing
     * is stored once the channel already holds MAXLOC entries.
     */
    public void getIPInfo(String ip_param, int opt)
    {
        if (count == null)
            initGlobalVariable();

        if (count[opt] >= MAXLOC)
            return;

        if (opt > MAXCOUNT)
            return;

        if (ip_param == null)
        {
            ip_param = "*";
        }

        // Only the slot's latitude is set to 1000 here; its longitude is left as it was.
        if (ip_param.contains("*"))
        {
            latitude[count[opt]][opt] = 1000.0;
            count[opt]++;
            return;
        }

        // Linear cache search; a hit avoids the network request and does not count toward
        // hitJsonCount.
        int ix = searchBuffer(ip_param);

        if (ix >= 0)
        {
            host_index[count[opt]] = host_buffer[ix];
            org_index[count[opt]] = org_buffer[ix];
            org = org_buffer[ix];
            city_index[count[opt]] = city_buffer[ix];
            city = city_buffer[ix];
            region_index[count[opt]] = region_buffer[ix];
            region = region_buffer[ix];
            country_index[count[opt]] = country_buffer[ix];
            country = country_buffer[ix];
            latitude[count[opt]][opt] = latitude_buffer[ix];
            longitude[count[opt]][opt] = longitude_buffer[ix];

            lat_malmonitor = latitude_buffer[ix];
            long_malmonitor = longitude_buffer[ix];

            // Channels 1 and 3 also keep a copy in their hop tables, as decodeLoc does for fresh
            // lookups.
            if (opt == 1)
            {
                hop_lat[count[opt]] = latitude_buffer[ix];
                hop_long[count[opt]] = longitude_buffer[ix];
            }
            else if (opt == 3)
            {
                hop_lat_ext[count[opt]] = latitude_buffer[ix];
                hop_long_ext[count[opt]] = longitude_buffer[ix];
            }
        }
        else
        {
            HttpHandler sh = new HttpHandler();
            String jsonStr;

            String url = "https://ipinfo.io/" + ip_param + "/json";

            // Cleared first, so that a failed request or an unreadable response leaves nothing of
            // an earlier lookup for the steps below to cache under this address.
            host = org = latlong = null;
            jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null)
            {
                // Counted before parsing, so a response that fails to parse still counts.
                hitJsonCount++;

                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // The address echoed in the response replaces the argument, so the cache entry
                    // is keyed by that value.
                    ip_param = jObj.getString("ip");

                    // Responses flagged bogon get wildcard details, in the slot too, and the 1000
                    // marker; this block passes nothing to addBuffer.
                    if (jObj.has("bogon"))
                    {
                        country = "*";
                        region = "*";
                        org = "*";
                        city = "*";
                        host = "*";
                        host_index[count[opt]] = org_index[count[opt]] = city_index[count[opt]] = region_index[count[opt]] = country_index[count[opt]] = "*";
                        latitude[count[opt]][opt] = 1000.0;
                        longitude[count[opt]][opt] = 1000.0;
                    }
                    else
                    {

                        // Each field is stored in its slot only when present, so a missing field
                        // leaves the slot's earlier value while the scalar becomes "*". An empty
                        // city or org is stored empty in the slot but becomes "*" in the scalar.
                        if (jObj.has("hostname")) {
                            host = jObj.getString("hostname");
                            host_index[count[opt]] = host;
                        } else
                            host = "*";

                        if (jObj.has("city")) {
                            city = jObj.getString("city");
                            city_index[count[opt]] = city;

                            if (city.length() == 0)
                                city = "*";
                        } else
                            city = "*";

                        if (jObj.has("org")) {
                            org = jObj.getString("org");
                            org_index[count[opt]] = org;

                            if (org.length() == 0)
                                org = "*";

                        } else
                            org = "*";

                        if (jObj.has("region")) {
                            region = jObj.getString("region");
                            region_index[count[opt]] = region;

                            if (region.length() == 0)
                                region = "*";

                        } else
                            region = "*";

                        if (jObj.has("country")) {
                            country = jObj.getString("country");

                            if (country.length() == 0)
                                country = "*";
                            else {
                                // Maps the returned code to a full name using the first
                                // countryName_code entry that contains it; with a table row built
                                // from "United-States US", code "US" gives "United States". The
                                // scan ends with "*" at the first empty row, so every country
                                // becomes "*" before initCountries has run. A code absent from a
                                // full table stays as the raw code.
                                for (int i = 0; i < MAXCOUNTRY; i++) {
                                    if ((countryName_code[i] == null) || (country == null)) {
                                        country = "*";
                                        break;
                                    }
                                    if (countryName_code[i].contains(country)) {
                                        country = countryName[i];
                                        break;
                                    }
                                }

                                // Stored after the mapping, so the slot can hold the full name,
                                // the raw code or "*".
                                country_index[count[opt]] = country;
                            }
                        } else
                            country = "*";

                        // decodeLoc writes the coordinates into slot count[opt] before addBuffer
                        // copies them.
                        if (jObj.has("loc")) {
                            latlong = jObj.getString("loc");
                            decodeLoc(latlong, opt);

                            if ((host != null) || (org != null))
                                addBuffer(ip_param, count[opt], opt);
                        } else
                        {
                            latlong = "*";

                            if ((host != null) || (org != null))
                                addBuffer(ip_param, count[opt], opt);
                        }
                    }
                }
                catch (final JSONException e)
                {
                    e.printStackTrace();
                }
            }

            // Runs whether or not the request succeeded. With a usable address and location, the
            // entry goes to addBuffer; otherwise the slot first gets the 1000 marker. After a null
            // response or a parse failure, latlong, host and org are null, so nothing is cached.
            if (!ip_param.contains("*") && (latlong !=  null) && (!latlong.contains("*")))
            {
                if ((host != null) || (org != null))
                    addBuffer(ip_param, count[opt], opt);
            }
            else
            {
                // This early return skips the count[opt] increment below.
                if (count[opt] >= MAXLOC)
                    return;

                latitude[count[opt]][opt] = 1000.0;
                longitude[count[opt]][opt] = 1000.0;

                if ((host != null) || (org != null))
                    addBuffer(ip_param, count[opt], opt);
            }

        }

        // Moves the channel cursor on for the next hop or host.
        count[opt]++;
    }

    /**
     * Resolves one address into ip_lat/ip_long, from the cache or the service, and refreshes the
     * scalar details on a service lookup. Null, bogon and loc-less responses give 0,0, while a
     * null response or a parse failure leaves both values as they were. It fills no slots, adds
     * nothing to the cache and leaves hitJsonCount unchanged.
     */
    public void getLocInfo(String ip_param)
    {
        if (ip_param == null)
        {
            ip_long = 0;
            ip_lat = 0;
            return;
        }

        int ix = searchBuffer(ip_param);

        if (ix >= 0)
        {
            ip_lat = latitude_buffer[ix];
            ip_long = longitude_buffer[ix];
        }
        else
        {
            HttpHandler sh = new HttpHandler();
            String jsonStr;

            String url = "https://ipinfo.io/" + ip_param + "/json";

            jsonStr = sh.makeServiceCall(url);

            if (jsonStr != null) {
                try {
                    JSONObject jObj = new JSONObject(jsonStr);
                    // Read only so that a response without ip raises JSONException and skips the
                    // rest.
                    jObj.getString("ip");

                    if (jObj.has("bogon")) {
                        ip_long = 0;
                        ip_lat = 0;
                        return;
                    }
                    else
                    {

                        if (jObj.has("hostname"))
                        {
                            host = jObj.getString("hostname");

                        } else
                            host = "*";

                        if (jObj.has("city"))
                        {
                            city = jObj.getString("city");

                            if (city.length() == 0)
                                city = "*";

                        } else
                            city = "*";

                        if (jObj.has("org"))
                        {
                            org = jObj.getString("org");

                            if (org.length() == 0)
                                org = "*";

                        } else
                            org = "*";

                        if (jObj.has("region"))
                        {
                            region = jObj.getString("region");

                            if (region.length() == 0)
                                region = "*";

                        } else
                            region = "*";

                        if (jObj.has("country"))
                        {
                            country = jObj.getString("country");

                            if (country.length() == 0)
                                country = "*";
                            else
                            {
                                for (int i = 0; i < MAXCOUNTRY; i++)
                                {
                                    if ((countryName_code[i] == null) || (country == null))
                                    {
                                        country = "*";
                                        break;
                                    }
                                    if (countryName_code[i].contains(country))
                                    {
                                        country = countryName[i];
                                        break;
                                    }
                                }

                            }

                        } else
                            country = "*";

                        if (jObj.has("loc"))
                        {
                            latlong = jObj.getString("loc");
                            // Passing -1 routes decodeLoc to ip_lat/ip_long rather than to a
                            // channel slot.
                            decodeLoc(latlong, -1);

                        } else
                        {
                            ip_long = 0;
                            ip_lat = 0;
                            return;
                        }
                    }
                }
                catch (final JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Returns the index of the first cache entry equal to ip, or -1; ip must not be null.
     */
    private int searchBuffer(String ip)
    {

        for (int i=0; i<count_buffer; i++)
        {
            if (ip.equals(ip_buffer[i]))
                return i;
        }

        return -1;
    }

    /**
     * Copies slot index of the text tables and slot index of channel opt into the next cache
     * entry, and records its coordinates in lat_malmonitor/long_malmonitor. A slot with no
     * latitude object stores 1000 for both coordinates. Does nothing once MAXBUFFER entries exist.
     */
    private void addBuffer(String ip, int index, int opt)
    {
        if (count_buffer >= MAXBUFFER)
            return;

        ip_buffer[count_buffer] = ip;
        host_buffer[count_buffer] = host_index[index];
        org_buffer[count_buffer] = org_index[index];
        city_buffer[count_buffer] = city_index[index];
        region_buffer[count_buffer] = region_index[index];
        country_buffer[count_buffer] = country_index[index];

        latitude_buffer[count_buffer] = latitude[index][opt];

        if (latitude_buffer[count_buffer] == null)
        {
            latitude_buffer[count_buffer] = 1000.0;
            lat_malmonitor = latitude_buffer[count_buffer];

            longitude_buffer[count_buffer] = 1000.0;
            long_malmonitor = longitude_buffer[count_buffer];
        }
        else
        {
            lat_malmonitor = latitude_buffer[count_buffer];

            // The longitude is copied only when a latitude exists, so each cached pair comes from
            // the same slot.
            longitude_buffer[count_buffer] = longitude[index][opt];
            long_malmonitor = longitude_buffer[count_buffer];
        }

        count_buffer++;
    }

    /**
     * Appends cache entries from configGIH.txt, one per line as
     * ip;host;org;city;region;country;latitude;longitude, and stops at MAXBUFFER. A line with
     * fewer than eight fields throws ArrayIndexOutOfBoundsException, and a non-numeric coordinate
     * throws NumberFormatException, out of this method. An empty field, as writeBuffer writes an
     * empty city or org, is read back empty.
     */
    public void initBuffer()
    {
        tools.passContext(context);

        int ix = tools.openFile(file);

        if (ix == -1)
            return;

        String line = "";

        while ((line = tools.readString()) !=  null)
        {
            if (count_buffer >= MAXBUFFER)
                break;

            String[] fields = line.split(";", -1);

            ip_buffer[count_buffer] = fields[0];
            host_buffer[count_buffer] = fields[1];
            org_buffer[count_buffer] = fields[2];
            city_buffer[count_buffer] = fields[3];
            region_buffer[count_buffer] = fields[4];
            country_buffer[count_buffer] = fields[5];
            latitude_buffer[count_buffer] = Double.valueOf(fields[6]);
            longitude_buffer[count_buffer] = Double.valueOf(fields[7]);

            count_buffer++;
        }

        tools.closeFile();

    }

    /**
     * Rewrites configGIH.txt with every cache entry in the format initBuffer reads, stopping at
     * the first failed write. A null field is written as the text null. It uses the tools field,
     * which gets the context only in initBuffer.
     */
    public void writeBuffer()
    {
        int ix = tools.openWriteFile(file);

        if (ix == -1)
            return;

        int i = 0;

        while (i < count_buffer)
        {
            String str = ip_buffer[i] + ";" + host_buffer[i] + ";" + org_buffer[i] + ";" + city_buffer[i] + ";" + region_buffer[i] + ";" + country_buffer[i] + ";" + latitude_buffer[i] + ";" +  longitude_buffer[i] + "\n";

            if (tools.writeString(str) == -1)
                break;

            i++;
        }

        tools.closeWriteFile();

    }

    /**
     * Splits a "lat,long" string, so "48.85,2.35" gives 48.85 and 2.35, and stores it by channel:
     * -1 goes to ip_lat/ip_long, 1 and 3 go to their hop tables and slot count[opt], and any other
     * channel goes to its slot only. A string without a comma throws NoSuchElementException.
     */
    private void decodeLoc(String loc, int opt)
    {
        String st1, st2;

        if (opt >= MAXLOC)
            return;

        StringTokenizer st = new StringTokenizer(loc, ",");
        st1 = st.nextToken();
        st2 = st.nextToken();

        if (opt == -1)
        {
            ip_lat = Double.valueOf(st1);
            ip_long = Double.valueOf(st2);
        }
        else if (opt == 1)
        {
            hop_lat[count[opt]] = Double.valueOf(st1);
            hop_long[count[opt]] = Double.valueOf(st2);
            latitude[count[opt]][opt] = hop_lat[count[opt]];
            longitude[count[opt]][opt] = hop_long[count[opt]];
        }
        else if (opt == 3)
        {
            hop_lat_ext[count[opt]] = Double.valueOf(st1);
            hop_long_ext[count[opt]] = Double.valueOf(st2);
            latitude[count[opt]][opt] = hop_lat_ext[count[opt]];
            longitude[count[opt]][opt] = hop_long_ext[count[opt]];
        }
        else
        {
            latitude[count[opt]][opt] = Double.valueOf(st1);
            longitude[count[opt]][opt] = Double.valueOf(st2);
        }
    }

    /**
     * Fills countryName and countryName_code from the countries.txt asset. Line i becomes row i in
     * both arrays and holds a dash-joined name, a space and the code, so "United-States US" gives
     * the name "United States" and the code US.
     */
    public void initCountries()
    {
        Tools tools = new Tools();

        tools.passContext(context);

        int ix = tools.openAssetFile("countries.txt");

        if (ix == -1)
            return;

        int i = 0;

        String line = "";

        while ((line = tools.readString()) !=  null)
        {
            StringTokenizer st = new StringTokenizer(line, " ");
            String str = st.nextToken();
            String str_code = st.nextToken();

            StringTokenizer st1 = new StringTokenizer(str, "-");
            countryName[i] = "";
            countryName_code[i] = str_code;

            int cnt = st1.countTokens();

            if (st1.countTokens() != 0)
            {
                for (int j=0; j<cnt; j++)
                {
                    countryName[i] += st1.nextToken() + " ";
                }

                // Drops the trailing space added after the last word.
                countryName[i] = countryName[i].substring(0, countryName[i].length() - 1);
            }
            else
                countryName[i] = str;

            i++;
        }

        tools.closeFile();

    }

    /**
     * Returns the shared array itself, so a later initCountries shows through to callers.
     */
    public String[] getCountryList() {
        return countryName;
    }

    /**
     * Index getters return "" once index reaches MAXLOC, and null for slots never written.
     */
    public String getHostIndex(int index)
    {
        if (index >= MAXLOC)
            return "";

        return host_index[index];
    }

    public String getHost()
    {
        return host;
    }

    public String getOrg()
    {
        return org;
    }

    public String getOrgIndex(int index)
    {
        if (index >= MAXLOC)
            return "";

        return org_index[index];
    }

    /**
     * Coordinates of the last cache hit or cache insertion, not of every lookup.
     */
    public double getLat_malmonitor()
    {
        return lat_malmonitor;
    }

    public double getLong_malmonitor()
    {
        return long_malmonitor;
    }

    public String getCityIndex(int index)
    {
        if (index >= MAXLOC)
            return "";

        return city_index[index];
    }

    public String getCity()
    {
        return city;
    }

    public String getRegion()
    {
        return region;
    }

    public String getRegionIndex(int index)
    {
        if (index >= MAXLOC)
            return "";

        return region_index[index];
    }

    public String getCountry()
    {
        return country;
    }

    public String getCountryIndex(int index)
    {
        if (index >= MAXLOC)
            return "";

        return country_index[index];
    }

    /**
     * Yields 1000.0 before the tables are allocated or once opt reaches MAXLOC.
     */
    public Double getLatitude(int pos, int opt)
    {
        if (latitude == null)
            return 1000.0;

        if (opt >= MAXLOC)
            return 1000.0;

        return latitude[pos][opt];
    }

    /**
     * Unlike getLatitude, this has no check for unallocated tables and bounds the first index
     * against MAXLOC.
     */
    public Double getLongitude(int pos, int opt)
    {
        if (pos >= MAXLOC)
            return 1000.0;

        return longitude[pos][opt];
    }

    /**
     * Returns the live static hop array; entries still at 1000 have no coordinates.
     */
    public double[] getHopLat()
    {
        return hop_lat;
    }

    public double[] getHopLong()
    {
        return hop_long;
    }

    public double[] getHopLat_Ext()
    {
        return hop_lat_ext;
    }

    public double[] getHop_long_Ext()
    {
        return hop_long_ext;
    }

    /**
     * Value from the last getLocInfo, or 0 when it found no location.
     */
    public double getIp_lat()
    {
        return ip_lat;
    }

    public double getIp_long()
    {
        return ip_long;
    }

}
