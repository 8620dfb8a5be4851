/*
 * Keeps incident reports in a local SQLite table until a server receipt confirms them. add writes
 * rows with status 'local', and local hands out the oldest of those for sending. ack marks one row
 * 'stored' with its receipt, which removes it from later batches. summary and hasLocal only read
 * the table.
 */
package mx.dalteno.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IncidentQueue extends SQLiteOpenHelper {
    public IncidentQueue(Context c) { super(c, "dalteno-incidents.db", null, 1); }
    @Override public void onCreate(SQLiteDatabase d) {
        // Rows start as 'local' with a null receipt, and ack is the only code here that writes
        // 'stored'. created sets the order for both local and summary.
        d.execSQL("CREATE TABLE incidents(id TEXT PRIMARY KEY,payload TEXT NOT NULL,snapshot TEXT,created INTEGER NOT NULL,status TEXT NOT NULL DEFAULT 'local',receipt TEXT)");
    }
    @Override public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {}

    /**
     * The UUID is stored both as the primary key and inside payload, so a receipt can be matched
     * back to its row. A null tripId or location becomes JSON null in payload instead of a missing
     * key.
     */
    public String add(String kind, String tripId, String note, JSONObject location, JSONObject snapshot) throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject payload = new JSONObject()
            .put("id", id).put("kind", kind).put("trip_id", tripId == null ? JSONObject.NULL : tripId)
            .put("note", note).put("created_at", System.currentTimeMillis())
            .put("location", location == null ? JSONObject.NULL : location);
        ContentValues value = new ContentValues();
        value.put("id", id);
        value.put("payload", payload.toString());
        value.put("created", System.currentTimeMillis());
        if (snapshot != null) value.put("snapshot", snapshot.toString());
        // insertOrThrow raises an SQLException instead of returning -1, so a failed insert reaches
        // the caller as an exception.
        getWritableDatabase().insertOrThrow("incidents", null, value);
        return id;
    }

    /**
     * Returns at most ten pending rows, oldest first, each as {payload, snapshot}. Rows leave this
     * set only through ack, so an unacknowledged row comes back on every call.
     */
    public JSONArray local() throws Exception {
        JSONArray result = new JSONArray();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT payload,snapshot FROM incidents WHERE status='local' ORDER BY created LIMIT 10",
                null)) {
            while (c.moveToNext()) {
                JSONObject row = new JSONObject().put("payload", new JSONObject(c.getString(0)));
                // A missing snapshot is stored as SQL NULL and is turned back into JSON null here.
                result.put(row.put("snapshot", c.isNull(1) ? JSONObject.NULL
                        : new JSONObject(c.getString(1))));
            }
        }
        return result;
    }

    /**
     * The receipt must echo this id and carry stored=true, or the row stays 'local'. An id that
     * matches no row updates nothing and raises no error.
     */
    public void ack(String id, JSONObject receipt) throws Exception {
        if (!id.equals(receipt.optString("id")) || !receipt.optBoolean("stored")) {
            throw new Exception("Acuse no válido");
        }
        ContentValues value = new ContentValues();
        value.put("status", "stored");
        value.put("receipt", receipt.toString());
        getWritableDatabase().update("incidents", value, "id=?", new String[]{id});
    }

    public String summary() {
        StringBuilder out = new StringBuilder(
                "C5i no conectado. Estos reportes no solicitan despacho de ayuda.\n\n");
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT created,status,payload FROM incidents ORDER BY created DESC LIMIT 30",
                null)) {
            while (c.moveToNext()) {
                String kind = "Incidente";
                // kind falls back to Incidente only when the payload fails to parse. A parsed
                // payload without kind gives an empty string.
                try { kind = new JSONObject(c.getString(2)).optString("kind"); }
                catch (Exception ignored) {}
                out.append(new SimpleDateFormat("dd/MM HH:mm", Locale.getDefault())
                        .format(new Date(c.getLong(0)))).append(" · ").append(kind).append('\n');
                out.append(c.getString(1).equals("stored")
                        ? "Registrado en DALTENO; sin envío a C5i"
                        : "Guardado en teléfono; sin confirmar recepción")
                   .append("\n\n");
            }
        }
        return out.toString();
    }

    /**
     * Checks whether any 'local' row exists, reading at most one row.
     */
    public boolean hasLocal() {
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT 1 FROM incidents WHERE status='local' LIMIT 1", null)) {
            return c.moveToFirst();
        }
    }
}
