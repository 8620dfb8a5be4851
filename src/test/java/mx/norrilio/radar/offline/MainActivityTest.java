/*
 * Drives the app under Robolectric through its screens by their labels: enrolment and PIN unlock,
 * a trip with simulated GPS, the idle map preview, and the dashboard's summary, history export,
 * settings and logout dialogs. Most tests start from Host.driver() or Host.finishedTrip(), press
 * buttons and compare the exact Spanish texts shown. Stored state is checked by opening TripStore
 * in try-with-resources while the activity is still alive. Checks of refreshed screen or map state
 * come after a one-second Host.advance.
 */
package mx.norrilio.radar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Joins the texts of every view in the window so a whole-screen substring can be asserted; it
     * is also passed as the failure message, so a failed check prints what was on screen.
     */
    private static String screen(MainActivity app) {
        return Host.texts(app.getWindow().getDecorView());
    }

    /**
     * Fills the PIN field and presses unlock; callers read the outcome from the screen.
     */
    private static void unlock(MainActivity app, String pin) {
        Host.type(app, "PIN", pin);
        Host.click(app, "Desbloquear");
    }

    @Test public void firstRunEnrolsAndLaterRunsUnlockWithThePin() {
        MainActivity app = Host.launch();
        Host.type(app, "Nombre", "Ana López");
        Host.type(app, "Unidad", "620");
        // A two-digit PIN is refused with the 6 to 12 digit rule and the form stays until a valid
        // Host.PIN is typed.
        Host.type(app, "PIN", "12");
        Host.click(app, "Crear perfil");
        assertNotNull(Host.text(app, "Escribe nombre, unidad y PIN de 6 a 12 dígitos"));
        Host.type(app, "PIN", Host.PIN);
        Host.click(app, "Crear perfil");
        assertNotNull(Host.text(app, "Iniciar viaje"));

        // A second activity over the same app data opens at the lock screen greeting the enrolled
        // name, so the profile was stored and not just held by the first activity.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNotNull(Host.text(later, "Hola, Ana López"));
        // One wrong PIN shows an error but does not lock out, since the right PIN typed next still
        // opens the trip screen.
        unlock(later, "999999");
        assertNotNull(Host.text(later, "PIN incorrecto"));
        unlock(later, Host.PIN);
        assertNotNull(Host.text(later, "Iniciar viaje"));
        // The PIN's keystore key never leaves the phone, so neither may the profile.
        assertEquals(0, app.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test public void fiveWrongPinsLockEvenTheRightOne() {
        Host.driver();
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Five failures in a row give the 60-second lockout message, and the correct PIN typed
        // right after does not reach the trip screen.
        for (int i = 0; i < 5; i++) unlock(later, "111111");
        assertNotNull(Host.text(later, "Demasiados intentos. Espera 60 s."));
        unlock(later, Host.PIN);
        assertNull(Host.text(later, "Iniciar viaje"));
    }

    @Test public void tripIsDrivenWaitedResumedAndFinished() throws Exception {
        MainActivity app = Host.driver();
        Host.click(app, "Iniciar viaje");
        GpsService gps = Host.gps(app);
        Host.drive(8);
        // Eight fixes then a one-second tick show 0.07 km, seven gaps of about 10 m, and 0 whole
        // minutes.
        Host.advance(1_000);
        assertTrue(screen(app), screen(app).contains("0.07 km · 0 min · $ "));
        try (TripStore store = new TripStore(app)) {
            Host.click(app, "Espera");
            assertEquals("waiting", store.active().getString("state"));
            // While waiting, four more fixes add no distance: meters stays at 70 within 1 m.
            Host.drive(4);
            assertEquals(70, store.active().getDouble("meters"), 1);
            Host.click(app, "Reanudar");
            // Resuming asks the GPS service to reset its anchor; Robolectric only records
            // started-service intents, so the test delivers the intent to the service by hand.
            Intent reset = shadowOf(app).getNextStartedService();
            assertEquals("reset-anchor", reset.getAction());
            gps.onStartCommand(reset, 0, 2);
            Host.drive(5);
            assertEquals("running", store.active().getString("state"));
            // The first fix after the reset is the new anchor, so five fixes add four gaps: 70 + 4
            // × 10 = 110 m.
            assertEquals(110, store.active().getDouble("meters"), 1);
            Host.click(app, "Finalizar");
            // Finishing clears the active trip, keeps it in history as finished and leaves it as
            // the single pending upload.
            assertNull(store.active());
            assertEquals("finished", store.history().getJSONObject(0).getString("state"));
            assertEquals(1, store.pendingCount());
        }
        assertTrue(screen(app).contains("Sin viaje activo"));
        assertEquals(2, app.getSystemService(JobScheduler.class).getAllPendingJobs().size());
    }

    @Test public void secondTripIsRefusedWhileOneIsActive() throws Exception {
        MainActivity app = Host.driver();
        Host.click(app, "Iniciar viaje");
        Host.click(app, "Iniciar viaje");
        assertEquals("Ya hay un viaje en curso", ShadowToast.getTextOfLatestToast());
        try (TripStore store = new TripStore(app)) {
            // The active trip already counts as the one history entry, so a refused second start
            // leaves the length at 1.
            assertEquals(1, store.history().length());
        }
    }

    @Test public void idlePositionShowsOnTheMap() {
        MainActivity app = Host.driver();
        // With no trip running, a phone fix still reaches the map preview within a second and is
        // labelled as the phone's GPS.
        Host.fix(20.084, -98.366, 0);
        Host.advance(1_000);
        assertEquals(20.084, app.reportFix().lat(), 1e-9);
        assertNotNull(Host.text(app, "GPS del teléfono"));
        // A newer fix of the trip recorder is adopted by the preview and stays after it.
        GpsService.latest = new Measurement.Fix(20.085, -98.365, 4, SystemClock.elapsedRealtime(), false);
        Host.advance(1_000);
        // Clearing the shared field before the check shows the preview kept its own copy of the
        // newer fix rather than reading the field again.
        GpsService.latest = null;
        assertEquals(20.085, app.reportFix().lat(), 1e-9);
    }

    @Test public void dashboardSumsTodayAndPerformanceChargesIt() {
        MainActivity app = Host.finishedTrip();
        Host.click(app, "Mi espacio");
        String dashboard = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The dashboard rounds 0.07 km to one decimal, 0.1, and puts each figure on its own line
        // above its label.
        assertTrue(dashboard, dashboard.contains("1\nviajes\n0.1\nkm\n0\nmin en viaje"));
        Host.dashboard(app, "performance");
        String performance = Host.message(Host.alert());
        // The performance dialog keeps two decimals and ends with the charged amount, whose value
        // is not pinned.
        assertTrue(performance, performance.startsWith("1 viajes finalizados\n0.07 km recorridos\n0 min en viaje\n$ "));
    }

    @Test public void historyShowsTheTripAndExportSendsIt() throws Exception {
        MainActivity app = Host.finishedTrip();
        Host.dashboard(app, "history");
        AlertDialog history = Host.alert();
        String row = shadowOf(history).getItems()[0].toString();
        assertTrue(row, row.endsWith(" · 0.07 km · finalizado · guardado en el teléfono"));
        // Picking the row and pressing the neutral button exports it through a share chooser whose
        // wrapped ACTION_SEND intent carries the JSON as text.
        shadowOf(history).clickOnItem(0);
        Host.press(history, AlertDialog.BUTTON_NEUTRAL);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        JSONObject trip = new JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)).getJSONArray("trips").getJSONObject(0);
        // All eight fixes are exported, and with no gap or rejected fix the route is one GeoJSON
        // line of eight points, longitude first.
        assertEquals(8, trip.getJSONArray("fixes").length());
        JSONArray lines = trip.getJSONObject("route_geojson").getJSONArray("coordinates");
        assertEquals(1, lines.length());
        assertEquals(8, lines.getJSONArray(0).length());
        assertEquals(-98.367, lines.getJSONArray(0).getJSONArray(0).getDouble(0), 1e-6);
        // Centre leaves overview mode; the map's private overview flag is read by reflection after
        // a one-second tick.
        Host.click(app, "Centrar");
        Host.advance(1_000);
        assertFalse(ReflectionHelpers.<Boolean>getField(Host.find(app.getWindow().getDecorView(), v -> v instanceof OfflineMap), "overview"));
    }

    @Test public void settingsPickTheNextTripsMunicipality() throws Exception {
        MainActivity app = Host.driver();
        Host.dashboard(app, "settings");
        AlertDialog settings = Host.alert();
        // A fresh driver has nothing to send and no origin municipality chosen.
        assertTrue(Host.message(settings).contains("Viajes por enviar: 0\n\nMunicipio de origen del próximo viaje: Municipio no identificado"));
        Host.press(settings, AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the municipality list; item 50 updates the settings message,
        // and the next trip records its code 13051 and its name as the regional profile.
        shadowOf(Host.alert()).clickOnItem(50);
        assertTrue(Host.message(Host.alert()).endsWith("Mineral de la Reforma"));
        Host.click(app, "Iniciar viaje");
        try (TripStore store = new TripStore(app)) {
            assertEquals("13051", store.active().getString("origin_municipality"));
            assertEquals("Mineral de la Reforma", store.active().getString("regional_profile"));
        }
    }

    @Test public void logoutReturnsToThePinLock() {
        MainActivity app = Host.driver();
        Host.dashboard(app, "logout");
        // Confirming logout brings back the unlock button and hides the trip controls.
        Host.press(Host.alert(), AlertDialog.BUTTON_POSITIVE);
        assertNotNull(Host.text(app, "Desbloquear"));
        assertNull(Host.text(app, "Iniciar viaje"));
    }
}
