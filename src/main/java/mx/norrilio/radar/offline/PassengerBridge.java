/*
 * Sends trip snapshots and queued incidents to the remote API using the stored sync token. share()
 * marks a trip as shared for a passenger. pulse() later resends that trip, or whichever trip is
 * active, with its route, then drains the local incident queue on a background thread.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicBoolean;

import mx.dalteno.common.Api;
import mx.dalteno.common.IncidentQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class PassengerBridge {
/**
 * Makes overlapping pulse() calls return at once; finally always clears it, including on early
 * returns.
 */
private static final AtomicBoolean busy = new AtomicBoolean();

    /**
     * A missing meters value becomes NaN through optDouble and a missing duration becomes 0. The
     * fare is computed from meters, start time and slow_ms each time a snapshot is built.
     */
    static JSONObject snapshot(JSONObject t) throws Exception {
        return new JSONObject().put("id", t.getString("id")).put("unit", t.getString("unit"))
                .put("state", t.getString("state")).put("started", t.getLong("started"))
                .put("meters", t.optDouble("meters")).put("duration", t.optLong("duration"))
                .put("amount_cents", DemoFare.cents(t.optDouble("meters"), t.optLong("started"), t.optLong("slow_ms")))
                .put("measured_at", System.currentTimeMillis());
    }
    static String token(Context c) throws Exception { JSONObject s = new SyncCredentials(c).read(); if (s == null) throw new Exception("Vincula el taxímetro con DALTENO desde ajustes"); return s.getString("token"); }
    /**
     * Remembers the trip id so later pulses keep sending it after it stops being active.
     */
    static JSONObject share(Context c, JSONObject t) throws Exception { JSONObject r = Api.call(token(c), "driver/share", snapshot(t)); c.getSharedPreferences("passenger-share", Context.MODE_PRIVATE).edit().putString("trip", t.getString("id")).apply(); return r; }
    // Sends the active (or last shared) trip and any queued incidents; only one run at a time.
    static void pulse(Context base) { Context c = base.getApplicationContext(); if (!busy.compareAndSet(false, true)) return; new Thread(() -> { try (TripStore store = new TripStore(c); IncidentQueue queue = new IncidentQueue(c)) {
        // An active trip takes priority and replaces the remembered id; otherwise the last shared
        // trip is loaded from the store.
        SharedPreferences p = c.getSharedPreferences("passenger-share", Context.MODE_PRIVATE); String shared = p.getString("trip", null); JSONObject active = store.active(); if (active != null) p.edit().putString("trip", active.getString("id")).apply(); JSONObject t = active != null ? active : shared != null ? store.trip(shared) : null;
        // With nothing to send, this returns before the token is read, so an unlinked device
        // raises no error while idle.
        if (t == null && !queue.hasLocal()) return; String tok = token(c);
        // The reply must be ok and echo the same trip id, or the run ends in
        // LiveConnection.failed. After a confirmed send of a trip that is no longer running, the
        // remembered id is dropped, so that state is sent one last time.
        if (t != null) { JSONObject snapshot = snapshot(t).put("route", LiveRoute.points(store.track(t.getString("id")))); JSONObject ack = Api.call(tok, "driver/live", snapshot); if (!ack.optBoolean("ok") || !t.getString("id").equals(ack.optString("trip_id"))) throw new Exception("No se confirmó la recepción del viaje"); LiveConnection.received(c, t.getString("id")); if (!"running".equals(t.optString("state"))) p.edit().remove("trip").apply(); }
        // A queued item's snapshot, if present, is sent before its incident. Any failure ends the
        // loop, and later items are not attempted in this run.
        JSONArray pending = queue.local(); for (int i = 0; i < pending.length(); i++) { JSONObject item = pending.getJSONObject(i), payload = item.getJSONObject("payload"); if (!item.isNull("snapshot")) Api.call(tok, "driver/live", item.getJSONObject("snapshot")); queue.ack(payload.getString("id"), Api.call(tok, "driver/incidents", payload)); }
    } catch (Exception e) { LiveConnection.failed(c, e); } finally { busy.set(false); } }, "dalteno-passenger").start(); }
    private PassengerBridge() {}
}
