/*
 * The host's part of the tests, doing what Android does around the app: installs the device
 * keystore stand-in, grants the permissions the app asks for, launches the launcher activity,
 * creates the services it starts and delivers GPS fixes through the location manager.
 */
package mx.norrilio.radar.offline;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fleet.FleetServer;
import keystore.AndroidKeyStoreProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import mx.dalteno.common.Api;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

final class Host {
    static final String PIN = "246810";
    private static int driven;

    static MainActivity launch() {
        AndroidKeyStoreProvider.install();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The recorder's statics outlive a test in this process, as they would not on a phone.
        GpsService.latest = GpsService.observed = GpsService.filtered = null;
        GpsService.alive = false;
        driven = 0;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Launches the app and enrols the driver of unit 620, which opens the taximeter. */
    static MainActivity driver() {
        MainActivity app = launch();
        type(app, "Nombre", "Ana López");
        type(app, "Unidad", "620");
        type(app, "PIN", PIN);
        click(app, "Crear perfil");
        return app;
    }

    static View find(View root, Predicate<View> test) {
        if (test.test(root)) return root;
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    static TextView text(Activity app, String text) {
        return (TextView) find(app.getWindow().getDecorView(), v -> v instanceof TextView t && text.contentEquals(t.getText()));
    }

    static void click(Activity app, String text) { text(app, text).performClick(); idle(); }

    static void type(Activity app, String hint, String value) {
        ((EditText) find(app.getWindow().getDecorView(),
                v -> v instanceof EditText e && hint.contentEquals(e.getHint()))).setText(value);
    }

    /** Every text shown under root, one per line. */
    static String texts(View root) {
        StringBuilder out = new StringBuilder();
        find(root, v -> { if (v instanceof TextView t) out.append(t.getText()).append('\n'); return false; });
        return out.toString();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    static void advance(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until done, while worker threads talk to the server. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i > 500) throw new AssertionError("Tiempo agotado");
            idle();
            Thread.sleep(20);
        }
    }

    /** Creates the GpsService that the app asked the host to start. */
    static GpsService gps(Activity app) {
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(GpsService.class.getName(), start.getComponent().getClassName());
        return Robolectric.buildService(GpsService.class, start).create().startCommand(0, 1).get();
    }

    /** A fix from the phone's GPS receiver, 5 m accurate, taken now. */
    static void fix(double lat, double lon, float speed) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setAccuracy(5);
        l.setSpeed(speed); l.setSpeedAccuracyMetersPerSecond(0.5f);
        l.setTime(System.currentTimeMillis()); l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        idle();
    }

    /** Drives on north at 10 m/s from the map's opening point, one fix a second. */
    static void drive(int seconds) {
        for (int s = 0; s < seconds; s++) {
            advance(1_000);
            fix(20.083 + driven++ * 0.00009, -98.367, 10);
        }
    }

    /** A driver's trip of 70 m, finished. */
    static MainActivity finishedTrip() {
        MainActivity app = driver();
        click(app, "Iniciar viaje");
        gps(app);
        drive(8);
        click(app, "Finalizar");
        return app;
    }

    /** Opens the driver's dashboard and taps the entry with that action. */
    static void dashboard(Activity app, String action) {
        click(app, "Mi espacio");
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewWithTag(action).performClick();
        idle();
    }

    static AlertDialog alert() { return ShadowAlertDialog.getLatestAlertDialog(); }
    static void press(AlertDialog dialog, int button) { dialog.getButton(button).performClick(); idle(); }
    static String message(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getMessage()); }

    static FleetServer server() throws Exception {
        FleetServer server = new FleetServer(0);
        System.setProperty("dalteno.api", "http://127.0.0.1:" + server.port() + "/api/");
        return server;
    }

    /** The connect page's activate step as the WebView posts it; returns the redirect target. */
    static String activate(FleetServer server, String unit) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/dalteno-conectar.html").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) { out.write(("unit=" + unit).getBytes()); }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    /** Links this phone to unit 620 as ConnectActivity does; returns the token. */
    static String link(Context context, FleetServer server) throws Exception {
        String location = activate(server, "620");
        String token = location.substring(location.indexOf("token=") + 6);
        new SyncCredentials(context).save(token, Api.call(token, "identity", null));
        return token;
    }
}
