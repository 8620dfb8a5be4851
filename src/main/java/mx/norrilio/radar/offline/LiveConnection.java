/*
 * Keeps the outcome of the latest upload attempt in private shared preferences and turns it into
 * driver-facing text. received records the trip id and acknowledgement time and clears any error.
 * failed stores a message chosen by reason. describe reads those values to explain whether the
 * active trip has reached the platform.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

final class LiveConnection {
    private LiveConnection() {}
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("live-connection", Context.MODE_PRIVATE);
    }
    static void received(Context context, String tripId) {
        // apply writes asynchronously; the empty error string is how describe knows no failure is
        // pending.
        prefs(context).edit().putString("trip", tripId)
                .putLong("ack", System.currentTimeMillis()).putString("error", "")
                .apply();
    }
    static void failed(Context context, Exception error) {
        prefs(context).edit().putString("error", reason(error)).apply();
    }
    /**
     * Message substrings are checked before exception types, so a message match wins even on a
     * network exception, and a null message counts as empty. Example: a SocketTimeoutException
     * with a null message falls through to the no-connection text.
     */
    static String reason(Exception error) {
        String detail = error.getMessage() == null ? "" : error.getMessage();
        if (detail.contains("Vincula el taxímetro")) return "Sin vinculación: conecta esta instalación con DALTENO desde Ajustes y vinculación.";
        if (detail.contains("revocado") || detail.contains("Acceso")) return "La plataforma rechazó la credencial. Revisa la vinculación del dispositivo.";
        if (detail.contains("unidad local")) return "La unidad del perfil local no coincide con la unidad vinculada.";
        if (detail.contains("Fecha") || detail.contains("Medición")) return "La plataforma rechazó la fecha o medición. Revisa fecha y hora automáticas del teléfono.";
        if (error instanceof UnknownHostException || error instanceof SocketTimeoutException || error instanceof ConnectException)
            return "Sin conexión con el servidor. Comprueba internet en el teléfono del taxista.";
        if (error instanceof SSLException) return "No se pudo establecer la conexión segura. Revisa fecha y hora automáticas e internet.";
        return "Envío no confirmado. Reintenta con internet y revisa la vinculación; el recorrido sigue guardado localmente.";
    }
    /**
     * Checks in order: linkage, then a stored error, then no active trip, then a recent
     * acknowledgement.
     */
    static String describe(Context context, JSONObject active) {
        try {
            // A null credential means not linked, while a read failure gets its own message below.
            if (new SyncCredentials(context).read() == null) {
                return "Sin vinculación con DALTENO.\n\n"
                        + "El GPS y el taxímetro funcionan localmente, pero el pasajero no puede ver el viaje. "
                        + "Al finalizar, abre Taxista > Conectar con DALTENO e inicia sesión con la cuenta administradora "
                        + "para activar este teléfono. No necesitas copiar códigos.";
            }
        } catch (Exception error) {
            return "No se pudo leer la vinculación protegida. Conserva los datos y solicita soporte; no reinstales borrando los datos.";
        }
        SharedPreferences p = prefs(context);
        String error = p.getString("error", "");
        // A stored error is shown until received clears it, even if it came from another trip.
        if (!error.isEmpty()) return error;
        if (active == null) return "Dispositivo vinculado. Inicia un viaje para publicar su lectura.";
        // The acknowledgement counts only for the same trip id and while under 30 s old; one 20 s
        // old shows its time as HH:mm:ss, one 40 s old falls to the pending text.
        if (active.optString("id").equals(p.getString("trip", ""))
                && System.currentTimeMillis() - p.getLong("ack", 0) < 30_000)
            return "Viaje recibido por DALTENO.\nÚltima confirmación: "
                    + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(p.getLong("ack", 0)))
                    + "\nEl pasajero ya puede solicitar acceso desde el QR.";
        return "Todavía no hay confirmación de recepción de este viaje. "
                + "Se está intentando enviar. Cierra y vuelve a abrir esta consulta en unos segundos.";
    }
}
