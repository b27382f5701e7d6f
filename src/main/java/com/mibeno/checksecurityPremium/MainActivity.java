/*
 * The app's start. It reads the stored settings (and the orientation they give) before any screen,
 * then shows the home screen, AppNameFragment, in content_frame. The drawer lists the top-level screens; each entry
 * replaces content_frame with its fragment. The options menu opens Settings, In case of issues,
 * Clear history list and Unix commands. A WebView handed in through setWebview, even on an
 * instance made with new MainActivity(), is kept static so that Back goes back in it while it can.
 */
package com.mibeno.checksecurityPremium;

import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mibeno.checksecurityPremium.Activities.Crash;
import com.mibeno.checksecurityPremium.Activities.History;
import com.mibeno.checksecurityPremium.Activities.Settings;
import com.mibeno.checksecurityPremium.Activities.Unix;
import com.mibeno.checksecurityPremium.ApplicationsByPermissions.AppsByPermFragment;
import com.mibeno.checksecurityPremium.ApplicationsByRisks.AppsFragment;
import com.mibeno.checksecurityPremium.DNS.DNSFragment;
import com.mibeno.checksecurityPremium.Discovery.DiscoverFragment;
import com.mibeno.checksecurityPremium.MiscSecurity.MiscSecurityFragment;
import com.mibeno.checksecurityPremium.Netstat.NetstatFragment;
import com.mibeno.checksecurityPremium.PacketInspection.PacketInspectionFragment;
import com.mibeno.checksecurityPremium.PingTest.PingTestFragment;
import com.mibeno.checksecurityPremium.SecurityCheck.SecurityCheckFragment;
import com.mibeno.checksecurityPremium.SecurityReport.SecurityReportFagment;
import com.mibeno.checksecurityPremium.SpeedTest.SpeedTest;
import com.mibeno.checksecurityPremium.Spy.SpyFragment;
import com.mibeno.checksecurityPremium.SpyByCountry.SpyByCountryFragment;
import com.mibeno.checksecurityPremium.ThreatsHistory.ThreatsHistoryFragment;
import com.mibeno.checksecurityPremium.Traceroute.TracerouteFragment;
import com.mibeno.checksecurityPremium.WebRedirect.WebRedirectFragment;
import com.mibeno.checksecurityPremium.WifiAnalyzer.WifiAnalyzerFragment;

public class MainActivity extends AppCompatActivity {
    /**
     * Static, so a WebView handed to any MainActivity instance through setWebview is the one Back
     * uses; showScreen sets it to null on every screen change, so a replaced screen's WebView no
     * longer takes Back.
     */
    private static WebView webView;
    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private ListView navList;
    /**
     * Drawer titles in row order. The adapter and the click listener both use this array, so a
     * clicked position always gives its own title. screen() matches titles by their exact text, so
     * a renamed entry falls to the default fragment.
     */
    private static final String[] screens = {"Discover", "Speed test", "Ping", "Traceroute", "DNS/Whois",
            "Wifi Analyzer", "Netstat", "Traffic inspection", "Geo espionage", "Web redirect", "Threats history",
            "Risks detection", "Security report", "Apps by risks", "Apps by perms", "Misc", "Widget (espionage)"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Each axis in inches is pixels divided by dots per inch, and the diagonal is their
        // hypotenuse. For example, 1080 by 1920 pixels at 420 dpi gives about 2.57 and 4.57
        // inches, so roughly 5.24 inches.
        double diagonalInches = Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);
        Settings settings = new Settings(getApplicationContext(), diagonalInches);
        // The config must be read before getOrientation is called. A true value requests portrait
        // and a false value requests landscape.
        settings.readConfigFile();
        setRequestedOrientation(settings.getOrientation() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);

        drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        navList = (ListView) findViewById(R.id.nav_list);
        navList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, screens));
        navList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showScreen(screen(screens[position]));
                drawer.closeDrawer(navList);
            }
        });
        toggle = new ActionBarDrawerToggle(this, drawer, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        new ValueModule().setDrawerAction(getSupportActionBar());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Called after the listener is added, so the drawer indicator matches whether the drawer
        // is currently open or closed.
        toggle.syncState();
        // Only on first creation. When the activity is recreated, the fragment manager restores
        // the screen that was shown, and adding the home screen again would put a second fragment
        // in content_frame.
        if (savedInstanceState == null)
            showScreen(new AppNameFragment());
    }

    /**
     * The default branch serves "Widget (espionage)", the one title without a case, and any other
     * title that does not match a case.
     */
    private Fragment screen(String title) {
        switch (title) {
            case "Discover": return new DiscoverFragment();
            case "Speed test": return new SpeedTest();
            case "Ping": return new PingTestFragment();
            case "Traceroute": return new TracerouteFragment();
            case "DNS/Whois": return new DNSFragment();
            case "Wifi Analyzer": return new WifiAnalyzerFragment();
            case "Netstat": return new NetstatFragment();
            case "Traffic inspection": return new PacketInspectionFragment();
            case "Geo espionage": return new SpyByCountryFragment();
            case "Web redirect": return new WebRedirectFragment();
            case "Threats history": return new ThreatsHistoryFragment();
            case "Risks detection": return new SecurityCheckFragment();
            case "Security report": return new SecurityReportFagment();
            case "Apps by risks": return new AppsFragment();
            case "Apps by perms": return new AppsByPermFragment();
            case "Misc": return new MiscSecurityFragment();
            default: return new SpyFragment();
        }
    }

    private void showScreen(Fragment fragment) {
        webView = null;
        // The screens find their views through the activity, so the shown screen's views must be
        // gone before the new screen looks up the same ids.
        Fragment shown = getFragmentManager().findFragmentById(R.id.content_frame);
        if (shown != null) {
            getFragmentManager().beginTransaction().remove(shown).commit();
            // The commit only schedules the removal. Running pending transactions here makes the
            // old views go before the replace transaction is committed.
            getFragmentManager().executePendingTransactions();
        }
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void setWebview(WebView w) {
        webView = w;
    }

    @Override
    public void onBackPressed() {
        // A WebView that is no longer attached to a window, such as one from a removed screen, is
        // skipped, and Back then goes to the normal activity handling.
        if (webView != null && webView.isAttachedToWindow() && webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 0 to 3 are used as indexes into the activities array in
        // onOptionsItemSelected, so the order here must match that array.
        menu.add(0, 0, 0, "Settings");
        menu.add(0, 1, 1, "In case of issues");
        menu.add(0, 2, 2, "Clear history list");
        menu.add(0, 3, 3, "Unix commands");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the home button first. When it consumes the click, no activity is
        // started.
        if (toggle.onOptionsItemSelected(item))
            return true;
        Class<?>[] activities = {Settings.class, Crash.class, History.class, Unix.class};
        // Only ids 0 to 3 start an activity. Any other item id is passed to the superclass.
        if (item.getItemId() >= 0 && item.getItemId() < activities.length) {
            startActivity(new Intent(this, activities[item.getItemId()]));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
