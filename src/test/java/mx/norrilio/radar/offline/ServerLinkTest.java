/*
 * Runs the app against a FleetServer on the loopback address to check linking, trip upload, live
 * sharing, passenger requests, incidents, the unit QR and the error texts. Each test gets a fresh
 * server from Host.server() and stops it afterwards, so tokens, trips and requests never carry
 * over. The passenger side is played with plain HTTP to /pasajero, and some driver answers are
 * sent with Api.call and the test's token. Background work is awaited with Host.await, often
 * calling PassengerBridge.pulse on each try.
 */
package mx.norrilio.radar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;

import fleet.FleetServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import mx.dalteno.common.Api;
import mx.dalteno.common.IncidentQueue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private FleetServer server;

    @Before public void start() throws Exception { server = Host.server(); }
    @After public void stop() { server.stop(); }

    /** What the passenger's phone reads from the page that the unit's QR opens. */
    private JSONObject passenger(String query) throws Exception {
        // A non-200 answer, such as the 409 given while no trip is shared, fails assertEquals with
        // an AssertionError, not an Exception.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/pasajero?" + query).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) { return new JSONObject(new String(in.readAllBytes(), "UTF-8")); }
    }

    /** Opens "Conectar con DALTENO" and lets its WebView reach the result URL that the server gave. */
    private ConnectActivity connect(MainActivity app, String unit) throws Exception {
        // ConnectActivity is built from the very intent the app started.
        Host.dashboard(app, "connect");
        Intent open = shadowOf(app).getNextStartedActivity();
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class, open).setup().get();
        WebView web = (WebView) Host.find(connect.getWindow().getDecorView(), v -> v instanceof WebView);
        // The page is always opened for the profile's unit, 620, whatever unit the token is later
        // issued for.
        assertEquals("https://panel.fleet.example/dalteno-conectar.html?unit=620", shadowOf(web).getLastLoadedUrl());
        // The result path is joined to the panel origin and offered to the WebView client as a
        // main-frame GET redirect, which the client must claim by returning true.
        Uri result = Uri.parse("https://panel.fleet.example" + Host.activate(server, unit));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return result; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        }));
        return connect;
    }

    @Test public void connectLinksThePhoneToItsUnit() throws Exception {
        MainActivity app = Host.driver();
        ConnectActivity connect = connect(app, "620");
        // The stored identity and status are read only once the activity is finishing.
        Host.await(connect::isFinishing);
        SyncCredentials credentials = new SyncCredentials(app);
        assertEquals("620", credentials.read().getJSONObject("identity").getString("unit"));
        assertEquals("Conectado con DALTENO", credentials.status());
    }

    @Test public void tokenOfAnotherUnitIsRefusedAndNothingSaved() throws Exception {
        MainActivity app = Host.driver();
        // The token is issued for unit 999 while the page and profile are for 620, so the error
        // text appears and no credentials are kept.
        ConnectActivity connect = connect(app, "999");
        Host.await(() -> Host.text(connect, "No se pudo guardar la conexión. Comprueba la unidad y vuelve a intentarlo.") != null);
        assertNull(new SyncCredentials(app).read());
    }

    @Test public void finishedTripIsUploadedAndAcknowledged() throws Exception {
        MainActivity app = Host.finishedTrip();
        Host.link(app, server);
        TripSyncService job = Robolectric.buildService(TripSyncService.class).create().get();
        // Returning true means the job carries on after the call; the upload is awaited until
        // nothing is pending and the history row is marked sent.
        assertTrue(job.onStartJob(null));
        try (TripStore store = new TripStore(app)) {
            Host.await(() -> store.pendingCount() == 0);
            assertEquals("sent", store.history().getJSONObject(0).getString("delivery"));
        }
        Host.await(() -> new SyncCredentials(app).status().startsWith("DALTENO al día"));
    }

    @Test public void tripThatTheServerDoesNotAcknowledgeStaysPending() throws Exception {
        MainActivity app = Host.finishedTrip();
        // The server never issued this token, so its API answers 401 with the message that becomes
        // the status text.
        new SyncCredentials(app).save("revocado-revocado-revocado-revocado-revocad", new JSONObject().put("unit", "620"));
        Robolectric.buildService(TripSyncService.class).create().get().onStartJob(null);
        Host.await(() -> new SyncCredentials(app).status().equals("Acceso revocado o no válido"));
        try (TripStore store = new TripStore(app)) {
            String id = store.pendingTripId();
            try {
                // An answer with stored false is refused with a JSONException and the trip stays
                // pending.
                store.acknowledge(id, new JSONObject().put("ok", true).put("stored", false).put("trip_id", id));
                fail();
            } catch (org.json.JSONException expected) {
                assertEquals(1, store.pendingCount());
            }
        }
    }

    @Test public void errorAnswersBecomeTheMatchingConnectionText() throws Exception {
        String token = Host.link(RuntimeEnvironment.getApplication(), server);
        JSONObject otherUnit = new JSONObject().put("id", "t1").put("unit", "621");
        // An unknown token gets 401, and the real token with unit 621 in the body gets 403 from
        // the server's unit check; reason turns each into its own text.
        String[][] cases = {
                {"sin-token", "La plataforma rechazó la credencial. Revisa la vinculación del dispositivo."},
                {token, "La unidad del perfil local no coincide con la unidad vinculada."}};
        for (String[] c : cases) {
            try { Api.call(c[0], "driver/live", otherUnit); fail(); }
            catch (Exception e) { assertEquals(c[1], LiveConnection.reason(e)); }
        }
        // With the server stopped the connection itself fails, which gives the no-connection text.
        server.stop();
        try { Api.call(token, "identity", null); fail(); }
        catch (Exception e) { assertEquals("Sin conexión con el servidor. Comprueba internet en el teléfono del taxista.", LiveConnection.reason(e)); }
    }

    @Test public void incidentIsSavedSentAndAcknowledged() throws Exception {
        MainActivity app = Host.driver();
        Host.link(app, server);
        // The fix supplies the report's location; the note goes into the dialog's first text
        // field.
        Host.fix(20.084, -98.366, 0);
        Host.dashboard(app, "accident");
        AlertDialog report = Host.alert();
        ((EditText) Host.find(report.getWindow().getDecorView(), v -> v instanceof EditText)).setText("Choque leve");
        Host.press(report, AlertDialog.BUTTON_POSITIVE);
        try (IncidentQueue queue = new IncidentQueue(app)) {
            // Each try pulses the bridge once and checks whether the queue still holds a local
            // incident; the stored payload then must keep the note and the fix's latitude.
            Host.await(() -> { PassengerBridge.pulse(app); return !queue.hasLocal(); });
            try (var c = queue.getReadableDatabase().rawQuery("SELECT payload FROM incidents", null)) {
                c.moveToFirst();
                JSONObject payload = new JSONObject(c.getString(0));
                assertEquals("Choque leve", payload.getString("note"));
                assertEquals(20.084, payload.getJSONObject("location").getDouble("lat"), 1e-9);
            }
        }
        Host.dashboard(app, "reports");
        // The reports list shows the incident as recorded on the server and not forwarded.
        assertTrue(Host.message(Host.alert()).contains(" · accident\nRegistrado en DALTENO; sin envío a C5i"));
    }

    @Test public void liveTripReachesTheServerWithItsRoute() throws Exception {
        MainActivity app = Host.driver();
        String token = Host.link(app, server);
        Host.click(app, "Iniciar viaje");
        Host.gps(app);
        Host.drive(5);
        // The passenger request by unit succeeds only because the started trip was shared with a
        // snapshot that is not finished; otherwise the server answers 409.
        JSONObject request = passenger("unit=620");
        // The acceptance goes through Api.call with the test's token, not through the app's
        // dialog.
        Api.call(token, "driver/decide", new JSONObject().put("id", request.getString("id")).put("action", "accept"));
        Host.await(() -> { PassengerBridge.pulse(app);
            // Once accepted, the request answer carries the latest snapshot; the wait ends when
            // its route holds all five driven fixes.
            try { return passenger("request=" + request.getString("id")).getJSONObject("trip").getJSONArray("route").length() == 5; }
            catch (Exception e) { return false; } });
        Host.dashboard(app, "connection");
        assertTrue(Host.message(Host.alert()).startsWith("Viaje recibido por DALTENO."));
    }

    @Test public void passengerRequestIsShownAndAllowed() throws Exception {
        MainActivity app = Host.driver();
        Host.link(app, server);
        Host.click(app, "Iniciar viaje");
        // Until the trip is shared the status check throws an AssertionError, so Throwable is
        // caught.
        Host.await(() -> { try { return passenger("unit=620") != null; } catch (Throwable notShared) { return false; } });
        // Five seconds of app time pass before the permission dialog is awaited.
        Host.advance(5_000);
        Host.await(() -> Host.alert() != null && Host.alert().isShowing());
        assertEquals("Un pasajero quiere ver este viaje", shadowOf(Host.alert()).getTitle().toString());
        Host.press(Host.alert(), AlertDialog.BUTTON_POSITIVE);
        Host.await(() -> "Pasajero vinculado a este viaje".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test public void unitQrIsDrawnFromTheServer() throws Exception {
        MainActivity app = Host.driver();
        Host.link(app, server);
        Host.dashboard(app, "qr");
        Host.await(() -> Host.alert() != null && "QR fijo de la unidad".equals(String.valueOf(shadowOf(Host.alert()).getTitle())));
        ImageView qr = (ImageView) Host.find(Host.alert().getWindow().getDecorView(), v -> v instanceof ImageView i && i.getDrawable() != null);
        // The QR follows the server's driver/unit answer and is drawn 650 pixels wide.
        assertEquals(650, qr.getDrawable().getIntrinsicWidth());
    }

    @Test public void connectionStatusFollowsTheLink() throws Exception {
        MainActivity app = Host.driver();
        Host.dashboard(app, "connection");
        // Unlinked, the status says so; linked but with no trip, it asks for a trip to be started.
        assertTrue(Host.message(Host.alert()).startsWith("Sin vinculación con DALTENO."));
        Host.link(app, server);
        Host.dashboard(app, "connection");
        assertEquals("Dispositivo vinculado. Inicia un viaje para publicar su lectura.", Host.message(Host.alert()));
    }
}
