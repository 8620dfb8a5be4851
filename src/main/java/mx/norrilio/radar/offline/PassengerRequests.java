/*
 * Polls the remote API for passenger requests to view the active trip and lets the driver allow or
 * reject a matching one through a dialog. poll() may be called often: it fetches at most once
 * every five seconds, and never while a fetch, a decision or a dialog is pending. The decision is
 * posted on its own thread, and the driver sees the result as a toast.
 */
package mx.norrilio.radar.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.Toast;

import mx.dalteno.common.Api;

import org.json.JSONArray;
import org.json.JSONObject;

final class PassengerRequests {
/**
 * All three fields are read and written on the UI thread; background threads change busy only
 * through runOnUiThread.
 */
private long next; private boolean busy; private AlertDialog dialog;
    /**
     * The next poll time is set before the request, so failed polls also wait five seconds. The
     * trip id is captured now so the reply is matched against the trip that was active when
     * polling began.
     */
    void poll(Activity activity, TripStore store) { if (activity.isFinishing() || activity.isDestroyed() || store.active() == null || busy || dialog != null || SystemClock.elapsedRealtime() < next) return; next = SystemClock.elapsedRealtime() + 5_000; busy = true; String trip = store.active().optString("id"); new Thread(() -> { try { JSONObject response = Api.call(PassengerBridge.token(activity), "driver/requests", null); JSONArray rows = response.getJSONArray("requests"); JSONObject match = null; for (int i = 0; i < rows.length(); i++) if (trip.equals(rows.getJSONObject(i).optString("trip_id"))) { match = rows.getJSONObject(i); break; } JSONObject found = match;
        // The trip may have ended or changed during the request, so it is checked again before
        // anything is shown. The dialog cannot be cancelled by back or an outside touch, and
        // clearing dialog on dismiss lets polling resume.
        activity.runOnUiThread(() -> { busy = false; if (found == null || activity.isFinishing() || activity.isDestroyed() || store.active() == null || !trip.equals(store.active().optString("id"))) return; dialog = new AlertDialog.Builder(activity).setTitle("Un pasajero quiere ver este viaje").setMessage("Permite el acceso solo si el pasajero dentro del taxi acaba de solicitarlo. No se compartirán otros viajes. Responde con el vehículo detenido.").setNegativeButton("Rechazar", (d, w) -> decide(activity, found.optString("id"), "reject")).setPositiveButton("Permitir", (d, w) -> decide(activity, found.optString("id"), "accept")).setCancelable(false).create(); dialog.setOnDismissListener(d -> dialog = null); dialog.show(); });
    } catch (Exception ignored) { activity.runOnUiThread(() -> busy = false); } }, "passenger-requests").start(); }
    /**
     * busy stays set until the server answers, so no new request dialog can appear meanwhile. On
     * failure, the toast includes the exception message.
     */
    private void decide(Activity activity, String id, String action) { busy = true; new Thread(() -> { String message; try { Api.call(PassengerBridge.token(activity), "driver/decide", new JSONObject().put("id", id).put("action", action)); message = action.equals("accept") ? "Pasajero vinculado a este viaje" : "Solicitud rechazada"; } catch (Exception e) { message = "No se confirmó la decisión: " + e.getMessage(); } String result = message; activity.runOnUiThread(() -> { busy = false; if (!activity.isFinishing() && !activity.isDestroyed()) Toast.makeText(activity, result, Toast.LENGTH_LONG).show(); }); }, "passenger-decision").start(); }
}
