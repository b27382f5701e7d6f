/*
 * Scans a list of common TCP ports on every device of the last discovery (StoreDevDiscovery) and
 * stores the open ones there, so the Security report can list and analyse them. Only devices
 * inside the Wi-Fi network that DiscoverFragment took from the DHCP state are scanned; the router's
 * Internet side is skipped. One pool task per device tries the ports in ascending order with a
 * short connect timeout. The finish state is static, so a fresh ScanAll reads it: 0 not started,
 * 10 on going, 1 finished (also after Stop).
 */
package com.mibeno.checksecurityPremium.Discovery;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mibeno.checksecurityPremium.Malware.InitPortNumber;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ScanAll extends AsyncTask<Void, String, Void> {
    /**
     * Common services of home devices (file sharing, remote access, web admin, printers, media),
     * in ascending order as StoreDevDiscovery expects.
     */
    private static final int[] PORTS = {21, 22, 23, 25, 53, 80, 110, 111, 135, 139, 143, 443, 445,
            515, 548, 554, 631, 993, 995, 1723, 1900, 3306, 3389, 5000, 5900, 8000, 8080, 8443, 9100,
            49152, 62078};
    private static final int TIMEOUT = 300;
    private static final int NB_THREADS = 10;

    private static int finish = 0;
    private static boolean running;

    private Context context;
    private int net, mask;
    private RelativeLayout progressbar;
    private TextView textprogress;
    private ImageButton help, discovery, scan_all, stop;
    private StoreDevDiscovery store = new StoreDevDiscovery();

    public ScanAll() {
    }

    /**
     * net and mask describe the Wi-Fi network (host byte order, net already masked); the views
     * are those of the Discover screen.
     */
    ScanAll(Context con, int n, int m, RelativeLayout prb, TextView tv, ImageButton he, ImageButton di, ImageButton scan, ImageButton st) {
        context = con;
        net = n;
        mask = m;
        progressbar = prb;
        textprogress = tv;
        help = he;
        discovery = di;
        scan_all = scan;
        stop = st;
    }

    public int getFinish() {
        return finish;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * The device tasks see the flag before their next port.
     */
    void stopScan() {
        running = false;
    }

    /**
     * A new discovery empties the port data, so the scan counts as not started again.
     */
    void resetScan() {
        running = false;
        finish = 0;
    }

    @Override
    protected void onPreExecute() {
        running = true;
        finish = 10;
        progressbar.setVisibility(View.VISIBLE);
        textprogress.setVisibility(View.VISIBLE);
        textprogress.setText("Scan all: starting");
        super.onPreExecute();
    }

    @Override
    protected Void doInBackground(Void... params) {
        ExecutorService executor = Executors.newFixedThreadPool(NB_THREADS);
        List<Future<Boolean>> listFuture = new ArrayList<>();
        int last = store.getCountDiscovery();

        for (int i = 0; i <= last; i++) {
            String ip = store.getIPDiscovery(i);
            if ((ip != null) && isOnLan(ip)) {
                listFuture.add(scanDevice(executor, i, ip));
            }
        }
        // Waits for every device; Stop makes the tasks end early.
        for (Future<Boolean> f : listFuture) {
            try {
                f.get();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        executor.shutdownNow();
        return null;
    }

    private Future<Boolean> scanDevice(ExecutorService executor, final int dev, final String ip) {
        return executor.submit(new Callable<Boolean>() {
            public Boolean call() {
                InitPortNumber ipn = new InitPortNumber();
                publishProgress("Device scanned: " + ip);
                for (int p : PORTS) {
                    if (!running) return false;
                    Socket socket = new Socket();
                    try {
                        socket.connect(new InetSocketAddress(ip, p), TIMEOUT);
                        String info = ipn.getTcpInfo(p);
                        if (info == null) info = "Unreserved port";
                        store.addPort(dev, p, p + "  -  " + info);
                        publishProgress("Port open: " + ip + " : " + p);
                    } catch (IOException e) {
                        // closed, filtered or no answer in time
                    } finally {
                        try {
                            socket.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                return true;
            }
        });
    }

    /**
     * True for a dotted IPv4 address inside the Wi-Fi network.
     */
    private boolean isOnLan(String ip) {
        String[] b = ip.split("\\.");
        if (b.length != 4) return false;
        int addr = 0;
        try {
            for (int i = 0; i < 4; i++) {
                int v = Integer.parseInt(b[i]);
                if ((v < 0) || (v > 255)) return false;
                addr = (addr << 8) | v;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return ((addr & mask) == net);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        textprogress.setText(values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        running = false;
        finish = 1;
        progressbar.setVisibility(View.GONE);
        textprogress.setVisibility(View.GONE);
        discovery.setVisibility(View.VISIBLE);
        scan_all.setVisibility(View.VISIBLE);
        help.setVisibility(View.VISIBLE);
        stop.setVisibility(View.GONE);
        Toast.makeText(context, "Scan all finished: see the Security report", Toast.LENGTH_LONG).show();
        super.onPostExecute(result);
    }
}
