/*
 * Keeps this phone's link to the fleet server, its token and the identity the server gave, in
 * private preferences, together with the status line of the latest synchronisation.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class SyncCredentials {
    private final SharedPreferences prefs;

    SyncCredentials(Context context) {
        prefs = context.getSharedPreferences("sync-credentials", Context.MODE_PRIVATE);
    }

    void save(String token, JSONObject identity) throws Exception {
        String link = new JSONObject().put("token", token).put("identity", identity).toString();
        if (!prefs.edit().putString("link", link).commit()) throw new IllegalStateException("No se pudo guardar la vinculación");
    }

    /** {"token": …, "identity": {…}}, or null when the phone is not linked; throws when unreadable. */
    JSONObject read() throws Exception {
        String link = prefs.getString("link", null);
        return link == null ? null : new JSONObject(link);
    }

    void status(String line) { prefs.edit().putString("status", line).apply(); }

    String status() { return prefs.getString("status", "Sin sincronización todavía"); }
}
