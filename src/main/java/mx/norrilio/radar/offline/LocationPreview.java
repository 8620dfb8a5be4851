/*
 * Shows the phone's position from GPS, and from the network provider when enabled, exposing the
 * current fix, its provider and status text through volatile fields. onLocationChanged and
 * adoptSatellite both decide whether a new fix replaces the current one, preferring recent GPS
 * fixes over network fixes. start does nothing while already listening, and stop unregisters both
 * providers.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

/** Foreground-only location preview; it creates no notification and uploads nothing. */
final class LocationPreview implements LocationListener {
    private final LocationManager manager;
    volatile Measurement.Fix fix;
    volatile String status = "Esperando ubicación GPS del teléfono";
    volatile String provider = "";
    /**
     * Touched only by start and stop, and guards against registering the listener twice.
     */
    private boolean listening;

    LocationPreview(Context context) {
        manager = context.getSystemService(LocationManager.class);
    }

    void start() {
        if (listening) return;
        status = "Buscando ubicación GPS; mapa disponible sin internet";
        try {
            // With GPS off nothing is registered and listening stays false, so a later start
            // retries.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                status = "GPS desactivado: actívalo en el teléfono"; return;
            }
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this,
                    Looper.getMainLooper());
            listening = true;
            // The last known GPS location goes through the normal path, where displayable drops it
            // if too old.
            Location cached = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (cached != null) onLocationChanged(cached);
            // Network updates, every 2000 ms, are added only if that provider is on when start
            // runs.
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2000, 0,
                        this, Looper.getMainLooper());
        } catch (SecurityException error) {
            status = "Permite ubicación precisa en Ajustes > Aplicaciones > DALTENO";
        } catch (IllegalArgumentException error) {
            status = "Proveedor de ubicación no disponible";
        }
    }

    void stop() {
        manager.removeUpdates(this);
        listening = false;
    }

    void adoptSatellite(Measurement.Fix candidate) {
        long now = SystemClock.elapsedRealtime();
        // An outside fix is taken only if valid, and then replaces any non-GPS fix.
        if (!Measurement.valid(candidate, now)) return;
        // A valid GPS fix is only replaced by a newer one.
        if ("gps".equals(provider) && Measurement.valid(fix, now)
                && candidate.elapsedMs() <= fix.elapsedMs()) return;
        fix = candidate; provider = "gps"; status = "GPS del teléfono";
    }

    @Override public void onLocationChanged(Location location) {
        Measurement.Fix candidate = new Measurement.Fix(location.getLatitude(), location.getLongitude(),
                location.hasAccuracy() ? location.getAccuracy() : Float.POSITIVE_INFINITY,
                location.getElapsedRealtimeNanos() / 1_000_000L, location.isFromMockProvider());
        long now = SystemClock.elapsedRealtime();
        if (!Measurement.displayable(candidate, now)) {
            status = candidate.mock() ? "Ubicación simulada rechazada" : "Esperando mejor señal de ubicación";
            return;
        }
        // Ignore older GPS fixes, and keep a valid or more accurate GPS fix over a network fix.
        if ("gps".equals(location.getProvider()) && "gps".equals(provider)
                && Measurement.valid(fix, now) && candidate.elapsedMs() < fix.elapsedMs()) return;
        // A network candidate loses to a displayable GPS fix that is valid or at least as
        // accurate. Example: a displayable but invalid 30 m GPS fix stays against a 50 m network
        // fix but yields to a 20 m one.
        if (!"gps".equals(location.getProvider()) && "gps".equals(provider)
                && Measurement.displayable(fix, now)
                && (Measurement.valid(fix, now) || fix.accuracy() <= candidate.accuracy()))
            return;
        fix = candidate; provider = location.getProvider();
        status = LocationManager.GPS_PROVIDER.equals(provider)
                ? "GPS del teléfono" : "Ubicación de red aproximada";
    }

    @Override public void onProviderDisabled(String p) {
        // Only disabling GPS clears the fix; losing the network provider keeps it.
        if (LocationManager.GPS_PROVIDER.equals(p)) { fix = null; status = "GPS desactivado"; }
    }
    @Override public void onProviderEnabled(String p) { status = "Buscando ubicación…"; }
    @Override public void onStatusChanged(String p, int s, Bundle e) {}
}
