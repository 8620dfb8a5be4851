/*
 * Builds the driver's dashboard from today's finished trips and routes its button actions. open
 * sums trips, meters and duration since midnight in Mexico City and passes navigate to the
 * dashboard as its callback. navigate dispatches to history, fare totals, the unit QR, connection
 * status and incident reports. It refuses connect, settings and logout while a trip is active. The
 * QR is fetched and drawn on a worker thread, and each incident is written to IncidentQueue before
 * sync is scheduled.
 */
package mx.norrilio.radar.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

import mx.dalteno.common.Api;
import mx.dalteno.common.IncidentQueue;

import org.json.JSONObject;

// Panel del conductor: resumen del día, QR de la unidad, conexión y reportes de incidentes.
final class DriverArea {
    private final Activity activity;
    private final TripStore store;
    private final LocalAccess access;
    /**
     * These are host-supplied actions run by navigate; logout runs only after its confirmation
     * dialog.
     */
    private final Runnable history;
    private final Runnable logout;
    private final Runnable settings;
    /**
     * Set by open. navigate is reached only through the dashboard built there, so sheet is
     * non-null when back or logout dismisses it.
     */
    private Dialog sheet;
    DriverArea(Activity activity, TripStore store, LocalAccess access, Runnable history,
            Runnable logout, Runnable settings) {
        this.activity = activity; this.store = store; this.access = access;
        this.history = history; this.logout = logout; this.settings = settings; }
    private void info(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton("Cerrar", null).show();
    }
    void open() {
        ZoneId mx = ZoneId.of("America/Mexico_City");
        // Midnight today in Mexico City as epoch milliseconds, whatever the device zone. A trip
        // counts if it started at or after this instant.
        long dayStart = LocalDate.now(mx).atStartOfDay(mx).toInstant().toEpochMilli();
        long trips = 0, minutes = 0;
        double meters = 0;
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(meters),0),COALESCE(SUM(duration),0)"
                + " FROM trips WHERE state='finished' AND started>=?",
                new String[]{Long.toString(dayStart)})) {
            if (c.moveToFirst()) {
                trips = c.getLong(0); meters = c.getDouble(1);
                // duration is in milliseconds, and integer division drops partial minutes, so
                // 5,399,999 ms gives 89.
                minutes = c.getLong(2) / 60_000;
            }
        }
        sheet = new Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        sheet.setContentView(new DriverDashboardView(activity, access.name(), access.unit(),
                store.active() != null, trips, meters / 1000.0, minutes, this::navigate));
        sheet.show();
        // -1 is MATCH_PARENT in both directions, so the dialog fills the screen.
        sheet.getWindow().setLayout(-1, -1);
        sheet.getWindow().setStatusBarColor(DriverDashboardView.CREAM);
        sheet.getWindow().setNavigationBarColor(DriverDashboardView.CREAM);
        // The light-bar flags give dark icons on the light bar colours set above.
        sheet.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
    private void navigate(String action) {
        // Action strings come from DriverDashboardView. An unknown string matches no case and does
        // nothing.
        switch (action) {
            case "back" -> sheet.dismiss();
            case "history" -> history.run();
            case "performance" -> performance();
            case "qr" -> qr();
            case "connection" -> { PassengerBridge.pulse(activity);
                info("Conexión DALTENO", LiveConnection.describe(activity, store.active())); }
            // connect, settings and logout each return early with an explanation while
            // store.active() is non-null.
            case "connect" -> { if (store.active() != null) {
                info("Viaje en curso", "Finaliza el viaje antes de conectar el teléfono."); return; }
                activity.startActivity(new Intent(activity, ConnectActivity.class)); }
            case "settings" -> { if (store.active() != null) {
                info("Viaje en curso", "Los ajustes están disponibles al finalizar el viaje."); return; }
                settings.run(); }
            case "accident" -> incident("accident", "Reportar accidente");
            case "medical" -> incident("medical", "Asistencia médica");
            case "security" -> incident("security", "Reporte de seguridad");
            case "panic" -> incident("panic", "Botón de pánico");
            case "reports" -> { PassengerBridge.pulse(activity);
                // Shows up to thirty recent incidents. The helper is closed once summary has built
                // its text.
                try (IncidentQueue q = new IncidentQueue(activity)) {
                    info("Mis reportes", q.summary()); } }
            case "logout" -> {
                if (store.active() != null) {
                    info("Viaje en curso", "Finaliza el viaje antes de cerrar sesión. La medición sigue activa.");
                    return;
                }
                new AlertDialog.Builder(activity).setTitle("Cerrar sesión")
                        .setMessage("Se bloqueará el acceso con PIN. Los viajes y reportes se conservan en este teléfono.")
                        .setNegativeButton("Volver", null)
                        .setPositiveButton("Cerrar sesión", (d, w) -> { sheet.dismiss(); logout.run(); })
                        .show();
            }
        }
    }
    /**
     * Fares are recomputed per trip from started, meters and slow_ms with DemoFare. A row that
     * DemoFare rejects throws out of this method, and no dialog appears.
     */
    void performance() {
        ZoneId mx = ZoneId.of("America/Mexico_City");
        long dayStart = LocalDate.now(mx).atStartOfDay(mx).toInstant().toEpochMilli();
        long trips = 0, duration = 0, cents = 0;
        double meters = 0;
        try (Cursor c = store.getReadableDatabase().rawQuery(
                "SELECT started,meters,slow_ms,duration FROM trips WHERE state='finished' AND started>=?",
                new String[]{Long.toString(dayStart)})) {
            while (c.moveToNext()) {
                trips++; meters += c.getDouble(1); duration += c.getLong(3);
                cents += DemoFare.cents(c.getDouble(1), c.getLong(0), c.getLong(2));
            }
        }
        // Locale.US keeps a decimal point. Example: 3 trips totalling 12345 cents show $ 123.45
        // with an average of $ 41.15. With no trips the average is 0 instead of a division by
        // zero.
        info("Rendimiento de hoy", String.format(Locale.US,
                "%d viajes finalizados\n%.2f km recorridos\n%d min en viaje\n$ %.2f importe calculado\n$ %.2f promedio por viaje\n\nNo representa utilidad neta: no incluye combustible, comisiones ni gastos.",
                trips, meters / 1000.0, duration / 60_000, cents / 100.0, trips == 0 ? 0 : cents / 100.0 / trips));
    }
    void qr() {
        Toast.makeText(activity, "Generando QR seguro…", Toast.LENGTH_SHORT).show();
        // The network call and the pixel loop run off the UI thread. The dialog is built through
        // runOnUiThread and is skipped if the activity is finishing.
        new Thread(() -> {
            try {
                JSONObject r = Api.call(PassengerBridge.token(activity), "driver/unit", null);
                // The server's qr string is encoded at 650 by 650 and copied pixel by pixel into
                // the bitmap.
                BitMatrix bits = new QRCodeWriter().encode(r.getString("qr"),
                        BarcodeFormat.QR_CODE, 650, 650);
                Bitmap bitmap = Bitmap.createBitmap(650, 650, Bitmap.Config.ARGB_8888);
                for (int y = 0; y < 650; y++) for (int x = 0; x < 650; x++)
                    bitmap.setPixel(x, y, bits.get(x, y) ? Color.BLACK : Color.WHITE);
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing()) return;
                    ImageView view = new ImageView(activity);
                    view.setImageBitmap(bitmap); view.setAdjustViewBounds(true);
                    new AlertDialog.Builder(activity).setTitle("QR fijo de la unidad")
                            .setMessage("El mismo QR impreso de tu unidad. Inicia el viaje para permitir la vinculación de un pasajero. Abre la app del cliente o la web; ambos teléfonos necesitan internet.")
                            .setView(view).setPositiveButton("Cerrar", null).show();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> info("No se pudo generar el QR", e.getMessage())); }
        }, "client-qr").start();
    }
    void incident(String kind, String title) {
        EditText note = new EditText(activity);
        note.setHint("Detalle opcional (máximo 1000 caracteres)");
        // LengthFilter caps typed or pasted text at 1000 characters, matching the hint.
        note.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        new AlertDialog.Builder(activity).setTitle(title)
                .setMessage("Integración C5i sin activar. Este botón registra el reporte; no envía ayuda ni contacta a Cruz Roja o seguridad.")
                .setView(note).setNegativeButton("Cancelar", null)
                .setPositiveButton("Registrar reporte", (d, w) -> {
                    try (IncidentQueue q = new IncidentQueue(activity)) {
                        JSONObject trip = store.active(); JSONObject location = null;
                        // Requires the activity to be a MainActivity. A ClassCastException here is
                        // caught below and shown like any other save failure.
                        Measurement.Fix fix = ((MainActivity) activity).reportFix();
                        // Location is attached only for a fix that Measurement.valid accepts now.
                        // Its wall-clock time is the current time minus the fix's age. Example:
                        // fix at elapsed 47,000, elapsed now 50,000 and clock 1,000,000 give time
                        // 997,000.
                        if (Measurement.valid(fix, SystemClock.elapsedRealtime()))
                            location = new JSONObject().put("lat", fix.lat()).put("lon", fix.lon())
                                    .put("accuracy", fix.accuracy()).put("time", System.currentTimeMillis()
                                            - (SystemClock.elapsedRealtime() - fix.elapsedMs()));
                        // The trip id and snapshot are included only while a trip is active;
                        // otherwise both are null.
                        q.add(kind, trip == null ? null : trip.optString("id"), note.getText().toString(),
                                location, trip != null ? PassengerBridge.snapshot(trip) : null);
                        // pulse and the sync schedule run only after add succeeds. An exception
                        // from add skips them and goes to the catch.
                        PassengerBridge.pulse(activity);
                        TripSyncService.schedule(activity, true);
                        info("Reporte guardado", "Guardado en este teléfono. Consulta Mis reportes para confirmar recepción en DALTENO. C5i no conectado; no se ha solicitado despacho de ayuda.");
                    } catch (Exception e) {
                        info("No se pudo guardar", e.getMessage()); }
                }).show();
    }
}
