/*
 * Runs as a foreground service that records GPS fixes for whichever trip TripStore reports as
 * active. Each fix goes through MotionFilter and TicCounter, and the raw fix, the filter's step
 * and the tic interval are then persisted. The static volatile fields publish status text and
 * recent fixes for other code to read. onLocationChanged and the clock Runnable both run on the
 * main looper. Every reset path clears motion, filtered and tics together, so the filter never
 * resumes from a stale anchor, and the service stops itself when no trip is active or storage
 * fails.
 */
package mx.norrilio.radar.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

/** Foreground GPS recorder for the active trip. */
public final class GpsService extends Service implements LocationListener {
    /**
     * Written from the location callbacks and the clock and read elsewhere, hence volatile.
     */
    static volatile String status = "GPS sin iniciar";
    /**
     * Guards onStartCommand so repeated start commands neither register updates twice nor post a
     * second clock; onDestroy and restart-gps clear it.
     */
    static volatile boolean alive = false;
    /**
     * Last raw fix that passed Measurement.displayable, kept even when its step later proves
     * unusable.
     */
    static volatile Measurement.Fix observed;
    static volatile Measurement.Fix filtered;
    /**
     * Last raw fix whose step was usable; the clock checks it to detect lost signal.
     */
    static volatile Measurement.Fix latest;
    private final MotionFilter motion = new MotionFilter();
    private final TicCounter tics = new TicCounter();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocationManager locations;
    private TripStore store;
    private String tripId = "";
    /**
     * SystemClock.elapsedRealtime of the last PassengerBridge pulse; starting at 0 makes the first
     * clock run pulse at once.
     */
    private long lastShare = 0;

    @Override public void onCreate() {
        super.onCreate();
        store = new TripStore(this);
        locations = getSystemService(LocationManager.class);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Unregisters updates and clears alive, so the block further down re-registers from
        // scratch and posts a fresh clock.
        if (intent != null && "restart-gps".equals(intent.getAction())) {
            locations.removeUpdates(this);
            handler.removeCallbacks(clock);
            alive = false;
            motion.reset();
            filtered = null;
            tics.reset();
            latest = null;
            observed = null;
        }
        // Clears only the filter state; the listener stays registered.
        if (intent != null && "reset-anchor".equals(intent.getAction())) {
            motion.reset();
            filtered = null;
            tics.reset();
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("gps", "Recorrido GPS", NotificationManager.IMPORTANCE_LOW));
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // startForeground runs on every start command, even one that stops right after because no
        // trip is active.
        startForeground(620, new Notification.Builder(this, "gps")
                .setContentTitle("DALTENO · Recorrido de prueba activo")
                .setContentText("Guardando GPS en este dispositivo")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(open)
                .setOngoing(true)
                .build());
        // With no active trip the service stops and asks not to be recreated.
        if (store.active() == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!alive) {
            store.review();
            try {
                // GPS provider only, at most one update per 1000 ms, with a 0 m minimum distance
                // so fixes keep arriving while stationary.
                locations.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
                alive = true;
                status = "Buscando satélites…";
                handler.post(clock);
            } catch (SecurityException | IllegalArgumentException error) {
                status = "Activa ubicación precisa y GPS";
                stopSelf();
            }
        }
        // START_STICKY lets the system recreate the service with a null intent, so neither reset
        // branch runs then.
        return START_STICKY;
    }

    @Override public void onLocationChanged(Location location) {
        // Missing accuracy becomes positive infinity; time is taken from elapsed-realtime nanos in
        // ms, the same clock as now below.
        Measurement.Fix raw = new Measurement.Fix(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : Float.POSITIVE_INFINITY,
                location.getElapsedRealtimeNanos() / 1_000_000L, location.isFromMockProvider());
        long now = SystemClock.elapsedRealtime();
        if (Measurement.displayable(raw, now)) observed = raw;
        try {
            JSONObject trip = store.active();
            if (trip == null) {
                stopSelf();
                return;
            }
            // A different trip id resets the filter so distance never carries from one trip into
            // the next; tripId starts empty, so the first fix always resets.
            if (!tripId.equals(trip.optString("id"))) {
                motion.reset();
                filtered = null;
                tics.reset();
                tripId = trip.optString("id");
            }
            // NaN marks a missing speed or speed accuracy.
            double speed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
            double speedAccuracy = location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : Double.NaN;
            Measurement.Step step = motion.accept(raw, now, speed, speedAccuracy);
            filtered = motion.displayed();
            // While waiting, the step keeps its usable flag but its distance is forced to 0, and
            // the filter resets so movement during the wait is not counted on resume.
            if (trip.optString("state").equals("waiting")) {
                step = new Measurement.Step(step.usable(), 0, "En espera: distancia pausada");
                motion.reset();
                filtered = null;
                tics.reset();
            }
            // The counter is told to advance only for a usable, valid fix while the trip is
            // running.
            long ticInterval = tics.interval(raw.elapsedMs(), step.usable() && Measurement.valid(raw, now)
                    && trip.optString("state").equals("running"), speed);
            store.fix(raw, location.getTime(), step, ticInterval, speed, speedAccuracy, filtered);
            store.tick(now);
            // A fix that can be shown but is not valid gets the paused message; otherwise the
            // step's own reason is shown.
            status = Measurement.displayable(raw, now) && !Measurement.valid(raw, now)
                    ? "GPS aproximado: distancia pausada hasta ±25 m" : step.reason();
            // An unusable step resets the filter and leaves latest unchanged, so the clock may
            // later find latest too old.
            if (step.usable()) latest = raw; else {
                motion.reset();
                filtered = null;
                tics.reset();
            }
        } catch (Exception error) {
            status = "Error al guardar: recorrido detenido";
            stopSelf();
        }
    }

    /**
     * Clearing latest makes the clock's validity check fail on its next run.
     */
    @Override public void onProviderDisabled(String provider) {
        status = "GPS desactivado";
        motion.reset();
        filtered = null;
        tics.reset();
        latest = null;
        store.review();
    }
    @Override public void onProviderEnabled(String provider) { status = "Buscando satélites…"; }
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * Reposts itself every 1000 ms only after a run succeeds, so an exception or the stopSelf on
     * no active trip ends the loop.
     */
    private final Runnable clock = new Runnable() {
        @Override public void run() {
            try {
                store.tick(SystemClock.elapsedRealtime());
                // Example: with lastShare 0 and elapsed 12000, a pulse is sent and lastShare
                // becomes 12000; the next one waits until elapsed reaches 17000.
                if (SystemClock.elapsedRealtime() - lastShare >= 5000) {
                    lastShare = SystemClock.elapsedRealtime();
                    PassengerBridge.pulse(GpsService.this);
                }
                if (store.active() == null) { stopSelf(); return; }
                if (!Measurement.valid(latest, SystemClock.elapsedRealtime())) {
                    // The open-sky hint replaces status only when no recent displayable fix exists
                    // either.
                    if (!Measurement.displayable(observed, SystemClock.elapsedRealtime()))
                        status = "Buscando GPS; sal a un lugar abierto";
                    motion.reset();
                    filtered = null;
                    tics.reset();
                    store.review();
                }
            } catch (Exception error) {
                status = "Error al guardar: recorrido detenido";
                stopSelf();
                return;
            }
            handler.postDelayed(this, 1_000);
        }
    };
    @Override public void onDestroy() {
        // Drops every pending clock post before unregistering updates.
        handler.removeCallbacksAndMessages(null);
        if (locations != null) locations.removeUpdates(this);
        alive = false;
        motion.reset();
        filtered = null;
        tics.reset();
        if (store != null) store.close();
        super.onDestroy();
    }
}
