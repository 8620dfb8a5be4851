/*
 * The app's start. The driver's local profile stays behind its PIN (LocalAccess) until unlocked;
 * then the taximeter shows the offline map, the GPS status, the meter of the active trip with its
 * controls, and the way into the driver's dashboard. A one-second refresh keeps them current,
 * feeds the map and the location preview, and looks for passenger requests. UI is built in code
 * with the dashboard's palette.
 */
package mx.norrilio.radar.offline;

import static mx.norrilio.radar.offline.DriverDashboardView.CREAM;
import static mx.norrilio.radar.offline.DriverDashboardView.GOLD;
import static mx.norrilio.radar.offline.DriverDashboardView.INK;
import static mx.norrilio.radar.offline.DriverDashboardView.MUTED;
import static mx.norrilio.radar.offline.DriverDashboardView.WINE;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Two screens share one content view, and the map field tells them apart: lock() clears it and
 * shows the PIN form, while taximeter() sets it, builds the views that update() writes to, and
 * posts the refresh. The refresh is one self-reposting Runnable on the main looper. It runs from
 * taximeter() and onResume() until lock(), onPause() or onDestroy() removes it. update() rereads
 * the active trip from TripStore on each tick. The trip buttons change that trip's state in the
 * store and then call update() at once, so the screen follows the store, not local fields.
 */
public final class MainActivity extends Activity {
    /**
     * Bound to the main looper, so update() runs on the UI thread and may touch views directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PassengerRequests requests = new PassengerRequests();
    /** Drawn while no trip is active; one array, so the map does not rebuild it every second. */
    private final JSONArray noTrack = new JSONArray();
    private LocalAccess access;
    private TripStore store;
    private LocationPreview preview;
    /** Null while the PIN lock shows; the refresh runs only with the taximeter on screen. */
    private OfflineMap map;
    /**
     * Assigned only in taximeter(); update() writes to them, which is why the refresh must never
     * run before that screen is built.
     */
    private TextView gps, meter;
    private Button pause;
    /** Set while a trip picked in the history is on the map, so the refresh leaves it there. */
    private boolean reviewing;
    /**
     * Each run schedules the next one. A second post would start a second chain of ticks, so every
     * path that posts is paired with removeCallbacks.
     */
    private final Runnable refresh = new Runnable() {
        @Override public void run() { update(); handler.postDelayed(this, 1_000); }
    };

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        access = new LocalAccess(this);
        store = new TripStore(this);
        preview = new LocationPreview(this);
        lock();
    }

    @Override protected void onResume() {
        super.onResume();
        // After lock() the old views are detached and map is null, so resuming on the PIN screen
        // must not restart the ticks.
        if (map != null) handler.post(refresh);
    }

    @Override protected void onPause() {
        handler.removeCallbacks(refresh);
        // Stopping the preview here ends location work while the screen is hidden; the next
        // update() starts it again if no trip is active.
        preview.stop();
        super.onPause();
    }

    @Override protected void onDestroy() {
        handler.removeCallbacks(refresh);
        preview.stop();
        // The store closes only after the refresh is removed, because update() reads it on every
        // tick.
        store.close();
        super.onDestroy();
    }

    /** First run enrols the profile; later runs ask for its PIN. Logout comes back here. */
    private void lock() {
        // The refresh stops before the screen is replaced, and map is cleared so onResume() will
        // not post it again until taximeter() runs.
        handler.removeCallbacks(refresh);
        preview.stop();
        map = null;
        // Read once when the form is built; the button's handler keeps using this captured value.
        boolean first = !access.exists();
        LinearLayout root = column();
        root.setPadding(dp(28), dp(32), dp(28), dp(28));
        root.addView(label("DALTENO", 15, WINE, true));
        root.addView(label(first ? "Crea tu perfil local" : "Hola, " + access.name(), 24, INK, true));
        EditText name = field("Nombre", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        EditText unit = field("Unidad", InputType.TYPE_CLASS_TEXT);
        EditText pin = field("PIN", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        // Name and unit are created on every run but attached only when enrolling; the unlock path
        // never reads them.
        if (first) { root.addView(name); root.addView(unit); }
        root.addView(pin);
        TextView message = label(first ? "El PIN protege tus viajes en este teléfono."
                : "Escribe tu PIN para abrir el taxímetro.", 13, MUTED, false);
        root.addView(button(first ? "Crear perfil" : "Desbloquear", WINE, 0xFFFFFFFF, v -> {
            try {
                if (first) access.enroll(name.getText().toString(), unit.getText().toString(), pin.getText().toString());
                else if (!access.unlock(pin.getText().toString())) {
                    // A positive wait means unlocking is held off. For example, 30 shows
                    // "Demasiados intentos. Espera 30 s."; otherwise the text just reports a wrong
                    // PIN. Either way the field is cleared.
                    long wait = access.lockedSeconds();
                    message.setText(wait > 0 ? "Demasiados intentos. Espera " + wait + " s." : "PIN incorrecto");
                    pin.setText("");
                    return;
                }
                // Reached only when enrolment returned without throwing or unlock() returned true.
                taximeter();
            } catch (Exception e) {
                // Enrolment failures arrive as exceptions, and their message is shown as is.
                message.setText(e.getMessage());
            }
        }));
        root.addView(message);
        setContentView(root);
    }

    private void taximeter() {
        LinearLayout root = column();
        gps = label("", 13, INK, false);
        gps.setPadding(dp(16), dp(8), dp(16), dp(8));
        // A tap during a trip restarts the receiver from scratch.
        gps.setOnClickListener(v -> { if (store.active() != null) startService(gpsAction("restart-gps")); });
        root.addView(gps);
        map = new OfflineMap(this);
        // Width -1 (MATCH_PARENT), height 0 and weight 1, so the map takes whatever height the
        // other rows leave.
        root.addView(map, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout tools = row();
        EditText street = field("Buscar calle", InputType.TYPE_CLASS_TEXT);
        tools.addView(street, new LinearLayout.LayoutParams(0, -2, 1));
        tools.addView(button("Buscar", 0xFFFFFFFF, WINE, v -> {
            if (!map.search(street.getText().toString())) toast("Ninguna calle del mapa local coincide");
        }));
        tools.addView(button("+", 0xFFFFFFFF, WINE, v -> map.zoomBy(1.5)));
        // The inverse factor means "+" followed by "−" returns to the same scale.
        tools.addView(button("−", 0xFFFFFFFF, WINE, v -> map.zoomBy(1 / 1.5)));
        // Clearing reviewing lets update() resume moving the map to the current fix.
        tools.addView(button("Centrar", 0xFFFFFFFF, WINE, v -> { reviewing = false; map.center(); }));
        root.addView(tools);
        meter = label("", 20, WINE, true);
        meter.setPadding(dp(16), dp(6), dp(16), dp(6));
        root.addView(meter);
        LinearLayout controls = row();
        controls.addView(button("Iniciar viaje", WINE, 0xFFFFFFFF, v -> startTrip()), new LinearLayout.LayoutParams(0, -2, 1));
        pause = button("Espera", GOLD, 0xFFFFFFFF, v -> pauseOrResume());
        controls.addView(pause, new LinearLayout.LayoutParams(0, -2, 1));
        controls.addView(button("Finalizar", INK, 0xFFFFFFFF, v -> finishTrip()), new LinearLayout.LayoutParams(0, -2, 1));
        root.addView(controls);
        // The dashboard gets back-references: history, logout through lock(), and settings.
        root.addView(button("Mi espacio", 0xFFFFFFFF, WINE, v -> new DriverArea(this, store, access,
                this::history, this::lock, this::settings).open()));
        setContentView(root);
        askPermissions();
        // Posted last, after gps, map, meter and pause all exist.
        handler.post(refresh);
    }

    private void update() {
        JSONObject trip = store.active();
        // Without a trip the preview supplies position and status; during a trip it is stopped and
        // the recorder's status is shown instead.
        if (trip == null) preview.start(); else preview.stop();
        preview.adoptSatellite(GpsService.latest);
        gps.setText(trip == null ? preview.status : GpsService.status);
        // While reviewing, the history track stays on the map. Otherwise the active trip's track
        // is drawn, or the shared empty array when there is no trip.
        if (!reviewing) map.position(reportFix(), trip == null ? noTrack : store.track(trip.optString("id")));
        boolean waiting = trip != null && "waiting".equals(trip.optString("state"));
        pause.setText(waiting ? "Reanudar" : "Espera");
        // Locale.US keeps the decimal point. For example, meters 2350, duration 754000 and fare
        // cents 4290 give "2.35 km · 12 min · $ 42.90"; the minutes come from integer division,
        // which truncates 12.57 to 12.
        meter.setText(trip == null ? "Sin viaje activo" : String.format(Locale.US, "%s%.2f km · %d min · $ %.2f",
                waiting ? "En espera · " : "", trip.optDouble("meters") / 1000, trip.optLong("duration") / 60_000,
                DemoFare.cents(trip.optDouble("meters"), trip.optLong("started"), trip.optLong("slow_ms")) / 100.0));
        // Requests are looked for on every tick, with or without a trip.
        requests.poll(this, store);
    }

    private void startTrip() {
        // Without precise location no trip row is created; the user is asked again and told why.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            askPermissions();
            toast("Permite la ubicación precisa para medir el viaje");
            return;
        }
        JSONObject trip;
        try {
            // The store's one-active-trip index refuses a second trip.
            trip = store.trip(store.start(access.name(), access.unit(), municipality()));
        } catch (SQLException e) {
            toast("Ya hay un viaje en curso");
            return;
        }
        reviewing = false;
        // The trip row already exists when the recorder service is started.
        startForegroundService(new Intent(this, GpsService.class));
        // Sharing runs on its own thread so the UI keeps going; any failure is handed to
        // LiveConnection.failed instead of reaching the UI.
        new Thread(() -> {
            try { PassengerBridge.share(this, trip); } catch (Exception e) { LiveConnection.failed(this, e); }
        }, "dalteno-share").start();
        // Called right away so the meter shows the new trip without waiting for the next tick.
        update();
    }

    private void pauseOrResume() {
        JSONObject trip = store.active();
        if (trip == null) return;
        if ("running".equals(trip.optString("state"))) store.state("waiting");
        else { store.state("running"); startService(gpsAction("reset-anchor")); }
        update();
    }

    private void finishTrip() {
        if (store.active() == null) return;
        store.state("finished");
        // The finished state is written before the sync is scheduled and the bridge is pulsed.
        TripSyncService.schedule(this, true);
        PassengerBridge.pulse(this);
        update();
    }

    /** The best current fix: the trip recorder's when valid, otherwise the preview's. */
    Measurement.Fix reportFix() {
        Measurement.Fix fix = GpsService.latest;
        // Validity is judged against the current elapsed-realtime clock, so a stale recorder fix
        // falls back to the preview's.
        return Measurement.valid(fix, SystemClock.elapsedRealtime()) ? fix : preview.fix;
    }

    private void history() {
        JSONArray trips = store.history();
        String[] rows = new String[trips.length()];
        SimpleDateFormat day = new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault());
        for (int i = 0; i < rows.length; i++) {
            JSONObject t = trips.optJSONObject(i);
            // A row reads like "2.35 km · finalizado · recibido por DALTENO", preceded by the
            // start time.
            rows[i] = day.format(new Date(t.optLong("started"))) + " · "
                    + String.format(Locale.US, "%.2f km", t.optDouble("meters") / 1000) + " · "
                    + switch (t.optString("state")) {
                        case "running" -> "en curso";
                        case "waiting" -> "en espera";
                        case "finished" -> "finalizado";
                        // Any state outside the three listed, including an empty one, is shown as
                        // interrupted.
                        default -> "interrumpido";
                    } + " · " + ("sent".equals(t.optString("delivery")) ? "recibido por DALTENO" : "guardado en el teléfono");
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("Mis viajes")
                .setNeutralButton("Exportar todo", (d, w) -> export())
                .setPositiveButton("Cerrar", null);
        if (rows.length == 0) dialog.setMessage("Aún no hay viajes en este teléfono.");
        else dialog.setItems(rows, (d, i) -> {
            // Set before drawing so the next tick does not replace the chosen track with the live
            // one.
            reviewing = true;
            // The index i matches because rows was built in the order of trips.
            map.showTrip(store.track(trips.optJSONObject(i).optString("id")));
            toast("Recorrido en el mapa. Centrar vuelve a tu posición.");
        });
        dialog.show();
    }

    private void export() {
        try {
            Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_SUBJECT, "Viajes DALTENO")
                    .putExtra(Intent.EXTRA_TEXT, store.exportAll().toString());
            startActivity(Intent.createChooser(send, "Exportar viajes"));
        } catch (Exception e) {
            // A failure from exportAll() or from launching the chooser ends in this toast.
            toast("No se pudo exportar: " + e.getMessage());
        }
    }

    private void settings() {
        new AlertDialog.Builder(this).setTitle("Ajustes y vinculación")
                .setMessage(new SyncCredentials(this).status() + "\nViajes por enviar: " + store.pendingCount()
                        + "\n\nMunicipio de origen del próximo viaje: " + RegionalProfile.title(municipality()))
                .setPositiveButton("Cambiar municipio", (d, w) -> {
                    // 84 entries, named from the codes 13001 through 13084 produced by code().
                    String[] names = new String[84];
                    for (int i = 0; i < names.length; i++) names[i] = MunicipalityNames.get(code(i));
                    new AlertDialog.Builder(this).setTitle("Municipio de origen").setItems(names, (m, i) -> {
                        prefs().edit().putString("municipality", code(i)).apply();
                        // Reopens settings so the message shows the newly chosen municipality.
                        settings();
                    }).show();
                })
                .setNegativeButton("Cerrar", null).show();
    }

    /**
     * Maps a zero-based index to a five-digit code: 0 gives "13001" and 83 gives "13084".
     */
    private static String code(int index) { return String.format(Locale.ROOT, "13%03d", index + 1); }
    private SharedPreferences prefs() { return getSharedPreferences("taximeter", MODE_PRIVATE); }
    /**
     * Until a municipality is picked, "unknown" is stored with trips and titled by RegionalProfile
     * as unidentified.
     */
    private String municipality() { return prefs().getString("municipality", "unknown"); }
    private Intent gpsAction(String action) { return new Intent(this, GpsService.class).setAction(action); }

    private void askPermissions() {
        List<String> wanted = new ArrayList<>(List.of(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION));
        // The notification permission is requested only on API 33 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        // Only permissions not yet granted are requested; when none remain, no request is made.
        wanted.removeIf(p -> checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED);
        if (!wanted.isEmpty()) requestPermissions(wanted.toArray(new String[0]), 1);
    }

    private void toast(String text) { Toast.makeText(this, text, Toast.LENGTH_LONG).show(); }
    /**
     * Rounds to the nearest pixel; at density 2.75, dp(14) is 38.5 and becomes 39.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(CREAM);
        return layout;
    }

    private LinearLayout row() {
        LinearLayout layout = new LinearLayout(this);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(dp(8), dp(4), dp(8), dp(4));
        return layout;
    }

    private TextView label(String text, float size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(text); view.setTextSize(size); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    private EditText field(String hint, int type) {
        EditText view = new EditText(this);
        view.setHint(hint); view.setInputType(type); view.setSingleLine(true);
        return view;
    }

    private Button button(String text, int fill, int textColor, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(text); view.setAllCaps(false); view.setTextColor(textColor);
        // Both the TextView and View minimum widths are zeroed so short labels like "+" can shrink
        // to their text.
        view.setTypeface(null, Typeface.BOLD); view.setMinWidth(0); view.setMinimumWidth(0);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(fill); shape.setCornerRadius(dp(14)); shape.setStroke(dp(1), 0x33621132);
        // The inset keeps a gap between neighbouring buttons.
        view.setBackground(new InsetDrawable(new RippleDrawable(ColorStateList.valueOf(0x337B4E60), shape, null), dp(3)));
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setOnClickListener(click);
        return view;
    }
}
