/*
 * Drives the home-screen widget under Robolectric the way a launcher and the device would, with
 * WidgetHost installed as a shadow. Setup resets the service's static state and binds widget id 7
 * to the provider. It then sends the enable and update broadcasts and builds the service from the
 * start intent the widget queued. Each test reads the view last pushed for that id, taps its
 * buttons, fires the next alarm or sends system broadcasts. It then checks the resulting texts,
 * notifications, audio state and threats-history file. Every action is followed by idling the main
 * looper so posted redraws land before an assertion reads the view.
 */
package com.mibeno.checksecurityPremium;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mibeno.checksecurityPremium.MALwareURLandCC.Malware_and_CC;
import com.mibeno.checksecurityPremium.Widget.CallbackWidgetService;
import com.mibeno.checksecurityPremium.Widget.SpyWidget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home-screen widget, driven as the launcher and the device drive it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class SpyWidgetTest {
    /**
     * The single widget id used for binding, for the update extra, for reading the pushed view and
     * for rebuilding it; these uses only need to agree with each other.
     */
    private static final int ID = 7;
    private Application app;
    /**
     * Kept from setup so a test can read its foreground notification or call onStartCommand on it
     * again.
     */
    private CallbackWidgetService service;

    @Before
    public void addWidget() throws Exception {
        // Each test is a new process: the widget keeps its state in static fields.
        for (String field : new String[]{"broadcastReceiver", "mCameraManager", "mCameraCallback", "audioManager"})
            ReflectionHelpers.setStaticField(CallbackWidgetService.class, field, null);
        // Puts this flag back to true next to the nulled fields, so every test starts from the
        // same static values whatever the previous test left.
        ReflectionHelpers.setStaticField(CallbackWidgetService.class, "isaCameraResetNeeded", true);
        CallbackWidgetService.isSpeedTestRunning = CallbackWidgetService.isMicInMuteMode = false;
        // Threat detection starts on, which is why the threat test can expect "Detect ON" before
        // it fires the first alarm.
        CallbackWidgetService.isThreatDetectOn = true;

        // Called before any broadcast so the network it sets up is in place when the widget first
        // draws.
        LoopbackDevice.wifi();
        app = RuntimeEnvironment.getApplication();
        ComponentName provider = new ComponentName(app, SpyWidget.class);
        // Binding the id to the provider lets the shadow manager record the views pushed for ID,
        // which widget() later reads back.
        shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(ID, provider);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(provider));
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID}));
        // Delivers the two queued broadcasts, so the service start they request is recorded before
        // getNextStartedService reads it.
        idle();
        // The device starts the service the widget asked for; its WAN look-up ends the first redraw.
        service = Robolectric.buildService(CallbackWidgetService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Setup only finishes once the WAN field has text, so tests never read a half-drawn
        // widget.
        waitFor(() -> text(R.id.wid_ipwan).length() > 0);
    }

    /**
     * Runs every task waiting on the paused main looper, including broadcast deliveries and
     * redraws posted from other threads.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 400 times with 50 ms sleeps, idling after each sleep, so it waits about 20 s at
     * most. The final assert checks once more, so a timeout fails the test instead of returning
     * quietly.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Fetched again on every call, so text() and tap() always work on the latest push rather than
     * on a view held from earlier.
     */
    private View widget() {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(ID);
    }

    /**
     * The id must name a TextView in the widget layout; any other view fails the cast.
     */
    private String text(int id) {
        return ((TextView) widget().findViewById(id)).getText().toString();
    }

    /**
     * performClick runs the button's pending intent. The idle then delivers the broadcast or
     * service work it triggers before the caller asserts.
     */
    private void tap(int id) {
        widget().findViewById(id).performClick();
        idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Keeps only notifications that carry an EXTRA_TEXT, so the assertions compare message texts
     * and ignore notifications without one.
     */
    private List<String> notifications() {
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf(notificationManager()).getAllNotifications())
            if (n.extras.getCharSequence(Notification.EXTRA_TEXT) != null)
                texts.add(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        return texts;
    }

    /**
     * Fires whichever alarm is due next; the tests use it to run the periodic threat scan on
     * demand.
     */
    private void fireAlarm() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    private File history() {
        return new File(app.getFilesDir(), GlobalData.threatsHistory);
    }

    /** An open connection to 127.0.0.2 (assets/malware_list.txt), once the service has the lists. */
    private Closeable connectionToListedHost() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.2"));
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        // Accepting completes the pair, so the connection is established on both sides while the
        // scan runs.
        Socket peer = server.accept();
        // Waits until both list counts are above zero, so a scan cannot run before the service has
        // loaded the lists and miss the host.
        waitFor(() -> new Malware_and_CC().getCurr_malware() > 0 && new Malware_and_CC().getCurr_cc() > 0);
        // The returned Closeable closes the client, the accepted peer and then the server. Callers
        // hold it in try-with-resources so the connection stays open for the whole test body.
        return () -> {
            client.close();
            peer.close();
            server.close();
        };
    }

    @Test
    public void showsTheNetworkAndFollowsItsChanges() {
        assertEquals("SSID: loopback", text(R.id.wid_type));
        assertEquals("IP: 127.0.0.1", text(R.id.wid_ip));
        assertEquals("Gw: 127.0.0.1", text(R.id.wid_ipwan));
        assertEquals("DNS: 127.0.0.2", text(R.id.wid_dns));
        // The running service's foreground notification must open MainActivity when tapped.
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertEquals(MainActivity.class.getName(),
                shadowOf(running.contentIntent).getSavedIntent().getComponent().getClassName());

        // A null active network is how the shadow reports no connectivity. The CONNECTIVITY_ACTION
        // broadcast and the idle then deliver that change to the widget.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("No network connectivity", text(R.id.wid_type));
        assertEquals("", text(R.id.wid_ip));
    }

    @Test
    public void muteTogglesTheMicrophone() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The first tap mutes the microphone and switches to MODE_IN_COMMUNICATION; the second
        // unmutes it and restores MODE_NORMAL.
        tap(R.id.wid_mute);
        assertEquals("Mute ON", text(R.id.wid_mute));
        assertTrue(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        tap(R.id.wid_mute);
        assertEquals("Mute OFF", text(R.id.wid_mute));
        assertFalse(audio.isMicrophoneMute());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
    }

    @Test
    public void cameraInUseIsReportedWhileDetectionIsOn() {
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Adding camera 0 before turning detection on gives the shadow a camera whose later
        // removal reaches the registered availability callback as the camera becoming unavailable.
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        tap(R.id.wid_cam_detect);
        assertEquals("Detect ON", text(R.id.wid_cam_detect));
        shadowOf(cameras).removeCamera("0");   // another process holds the camera
        assertEquals(Collections.singletonList("A process is using the camera"), notifications());

        tap(R.id.wid_cam_detect);
        assertEquals("Detect OFF", text(R.id.wid_cam_detect));
        // After detection is switched off, the same add and remove must post nothing, so the list
        // is cleared first to tell old posts from new ones.
        notificationManager().cancelAll();
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).removeCamera("0");
        assertEquals(Collections.emptyList(), notifications());
    }

    @Test
    public void threatScanReportsAListedConnection() throws Exception {
        try (Closeable connection = connectionToListedHost()) {
            assertEquals("Detect ON", text(R.id.wid_threats));
            fireAlarm();
            assertEquals(Collections.singletonList("Malware detected: 127.0.0.2"), notifications());
            // Only the name and IP are checked, because the rest of the line (a timestamp and
            // more) varies between runs.
            assertTrue(Files.readAllLines(history().toPath()).get(0).startsWith("test-malware-local 127.0.0.2 "));

            tap(R.id.wid_threats);
            assertEquals("Detect OFF", text(R.id.wid_threats));
            notificationManager().cancelAll();
            // The delete must succeed so that the later exists() check proves a scan with
            // detection off wrote no history.
            assertTrue(history().delete());
            fireAlarm();
            assertEquals(Collections.emptyList(), notifications());
            assertFalse(history().exists());
        }
    }

    @Test
    public void speedMeasuresTheDownloadAndASecondTapStopsIt() throws Exception {
        tap(R.id.wid_speed);
        assertEquals("--.-- Mbps", text(R.id.wid_speed_txt));
        assertEquals(View.VISIBLE, widget().findViewById(R.id.wid_pbar).getVisibility());
        // The first tap runs a real download; the result must have two decimals and, at the
        // measured rate, fall between 15 and 22 Mbps.
        waitFor(() -> !CallbackWidgetService.isSpeedTestRunning);
        assertTrue(text(R.id.wid_speed_txt), text(R.id.wid_speed_txt).matches("\\d+\\.\\d\\d Mbps"));
        // the bytes read over the time taken: the stand-in's 20 Mbit/s
        float mbps = Float.parseFloat(text(R.id.wid_speed_txt).split(" ")[0]);
        assertTrue(text(R.id.wid_speed_txt), mbps > 15 && mbps < 22);
        assertEquals(View.INVISIBLE, widget().findViewById(R.id.wid_pbar).getVisibility());

        List<Runnable> downloads = new ArrayList<>();
        // Download tasks are collected here instead of run, so the second tap lands while the test
        // is still marked running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);   // the download waits for the second tap
        tap(R.id.wid_speed);
        tap(R.id.wid_speed);
        assertEquals("Speed test stopping...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, widget().findViewById(R.id.wid_pbar).getVisibility());
        // Runs the held download on its own thread, waiting at most 20 s. Because a stop was
        // requested, the speed text must stay at the placeholder afterwards.
        Thread download = new Thread(downloads.get(0));
        download.start();
        download.join(20000);
        idle();
        assertEquals("--.-- Mbps", text(R.id.wid_speed_txt));
    }

    @Test
    public void speedAnswersAfterEachButtonOnceTheLauncherRebuildsTheWidget() {
        // Discarding the download tasks means isSpeedTestRunning changes only through the button's
        // own handling.
        ShadowPausedAsyncTask.overrideExecutor(download -> { });   // only the button is under test here
        // 0: the last push is the service's network redraw.
        for (int other : new int[]{0, R.id.wid_cam_detect, R.id.wid_threats, R.id.wid_speed}) {
            if (other != 0) tap(other);
            // Rebuilds the widget from the last pushed views, as a launcher does on rotation, so
            // the tap goes through whatever click handlers that push carried.
            shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(ID);
            boolean running = CallbackWidgetService.isSpeedTestRunning;
            tap(R.id.wid_speed);
            // The flag only has to differ from its value before the tap, so the check holds
            // whichever state the earlier iterations left.
            assertNotEquals(running, CallbackWidgetService.isSpeedTestRunning);
        }
    }

    @Test
    public void cameraAnswersOnceTheLauncherRebuildsTheWidgetAfterAnUpdateOrAServiceStart() {
        ShadowPausedAsyncTask.overrideExecutor(task -> { });   // no network redraw after these pushes
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(new ComponentName(app, SpyWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{ID});
        // The two pushes are an APPWIDGET_UPDATE broadcast and a second onStartCommand with a null
        // intent and start id 2. After each one, the rebuilt widget's camera button must still
        // change the detection state.
        for (Runnable push : new Runnable[]{() -> app.sendBroadcast(update), () -> service.onStartCommand(null, 0, 2)}) {
            push.run();
            idle();
            shadowOf(AppWidgetManager.getInstance(app)).reconstructWidgetViewAsIfPhoneWasRotated(ID);
            boolean on = new CallbackWidgetService().getCameraDetectionState();
            tap(R.id.wid_cam_detect);
            assertNotEquals(on, new CallbackWidgetService().getCameraDetectionState());
        }
    }

    @Test
    public void scanKeepsTheThreatsHistoryAndReportsOnlyNewThreats() throws Exception {
        // A prefilled entry with another name and IP; the scan must keep it and must not report
        // it.
        String older = "trojan-dropper.example.org 198.51.100.77 2018-11-09-10:00 com.example.app";
        Files.write(history().toPath(), (older + "\n").getBytes());
        try (Closeable connection = connectionToListedHost()) {
            fireAlarm();
            assertEquals(Collections.singletonList("Malware detected: 127.0.0.2"), notifications());
            notificationManager().cancelAll();
            // The second scan sees the same connection. It posts nothing and adds no line, so the
            // file holds exactly the new entry on top and the older one below it.
            fireAlarm();
            assertEquals(Collections.emptyList(), notifications());
            List<String> lines = Files.readAllLines(history().toPath());
            assertEquals(2, lines.size());
            assertTrue(lines.get(0).startsWith("test-malware-local 127.0.0.2 "));
            assertEquals(older, lines.get(1));
        }
    }
}
