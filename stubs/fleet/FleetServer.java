/*
 * Stand-in for the DALTENO fleet server: a small HTTP server on 127.0.0.1 with its state in memory,
 * serving the connect page and the API paths that the app calls. The connect page's activate step
 * is the plain stand-in for the fleet admin's sign-in. Every stored item is printed.
 *
 * Start:  java -cp <a jar with org.json> stubs/fleet/FleetServer.java [port]   (see README.md)
 * and point the app at it with the system property dalteno.api=http://127.0.0.1:<port>/api/
 */
package fleet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every request goes through handle, which dispatches by path: the connect page, the passenger
 * page, or an API path whose bearer token must map to a unit in tokens, a map filled only by the
 * connect page's POST, so a token has to be issued before any API call succeeds. A Failure answers
 * with its own status code as {"error": …}, and any other exception answers 400. The passenger
 * flow needs an order of calls: driver/share records the unit's shared trip, then ?unit= opens a
 * pending request, driver/requests lists it, driver/decide settles it once, and ?request= returns
 * the trip snapshot only after acceptance.
 */
public final class FleetServer {
    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    /** token → unit it was issued for */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** trip id → latest snapshot shared or sent live */
    private final Map<String, JSONObject> snapshots = new ConcurrentHashMap<>();
    /** unit → id of the trip it shares with passengers */
    private final Map<String, String> shared = new ConcurrentHashMap<>();
    /** passenger request id → {id, unit, trip_id, status} */
    private final Map<String, JSONObject> requests = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> trips = new ConcurrentHashMap<>(), incidents = new ConcurrentHashMap<>();

    public FleetServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        FleetServer server = new FleetServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Servidor de flota de prueba: http://127.0.0.1:" + server.port()
                + "/  (app: -Ddalteno.api=http://127.0.0.1:" + server.port() + "/api/)");
    }

    private static final class Failure extends Exception {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            switch (path) {
                case "/dalteno-conectar.html" -> connect(x);
                case "/dalteno-activation-result" -> send(x, 200, "text/html; charset=utf-8", "<p>Unidad activada.</p>");
                case "/pasajero" -> passenger(x);
                default -> {
                    if (!path.startsWith("/api/")) throw new Failure(404, "No encontrado");
                    api(x, path.substring(5));
                }
            }
        } catch (Failure f) {
            send(x, f.code, "application/json", "{\"error\":" + JSONObject.quote(f.getMessage()) + "}");
        } catch (Exception e) {
            send(x, 400, "application/json", "{\"error\":" + JSONObject.quote("Solicitud inválida: " + e.getMessage()) + "}");
        } finally {
            x.close();
        }
    }

    /** GET shows the page for ?unit=U; its form POSTs back here, which issues the token. */
    private void connect(HttpExchange x) throws Exception {
        if ("POST".equals(x.getRequestMethod())) {
            String unit = param(body(x), "unit");
            if (unit == null || unit.isBlank()) throw new Failure(400, "Falta la unidad");
            byte[] bytes = new byte[32];
            random.nextBytes(bytes);
            String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            tokens.put(token, unit);
            System.out.println("token emitido para la unidad " + unit);
            x.getResponseHeaders().set("Location", "/dalteno-activation-result#token=" + token);
            x.sendResponseHeaders(302, -1);
            return;
        }
        String unit = param(x.getRequestURI().getRawQuery(), "unit");
        if (unit == null || unit.isBlank()) throw new Failure(400, "Falta la unidad");
        String safe = unit.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&#39;");
        send(x, 200, "text/html; charset=utf-8", "<!doctype html><meta name=viewport content='width=device-width'>"
                + "<h1>Conectar la unidad " + safe + "</h1><p>Acceso de la administración de flota (servidor de prueba).</p>"
                + "<form method=post action=/dalteno-conectar.html><input type=hidden name=unit value='" + safe + "'>"
                + "<button>Activar este teléfono</button></form>");
    }

    private void api(HttpExchange x, String path) throws Exception {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String unit = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (unit == null) throw new Failure(401, "Acceso revocado o no válido");
        JSONObject in = "POST".equals(x.getRequestMethod()) ? new JSONObject(body(x)) : new JSONObject();
        JSONObject out = new JSONObject();
        switch (path) {
            case "identity" -> out.put("unit", unit);
            case "trips" -> {
                String id = own(unit, in);
                trips.put(id, in);
                System.out.println("viaje: " + in);
                out.put("ok", true).put("stored", true).put("trip_id", id);
            }
            case "driver/unit" -> out.put("unit", unit)
                    .put("qr", "http://" + x.getRequestHeaders().getFirst("Host") + "/pasajero?unit=" + unit);
            case "driver/share", "driver/live" -> {
                String id = own(unit, in);
                snapshots.put(id, in);
                if (path.equals("driver/share")) shared.put(unit, id);
                System.out.println(path + ": " + in);
                out.put("ok", true).put("trip_id", id);
            }
            case "driver/incidents" -> {
                String id = in.getString("id");
                incidents.put(id, in);
                System.out.println("incidente: " + in);
                out.put("id", id).put("stored", true);
            }
            case "driver/requests" -> {
                JSONArray pending = new JSONArray();
                for (JSONObject r : requests.values())
                    if (r.getString("unit").equals(unit) && r.getString("status").equals("pending")
                            && r.getString("trip_id").equals(shared.get(unit))) pending.put(r);
                out.put("requests", pending);
            }
            case "driver/decide" -> {
                JSONObject request = requests.get(in.getString("id"));
                if (request == null || !request.getString("unit").equals(unit)) throw new Failure(404, "Solicitud no encontrada");
                if (!request.getString("status").equals("pending")) throw new Failure(409, "Solicitud ya respondida");
                String action = in.getString("action");
                if (!action.equals("accept") && !action.equals("reject")) throw new Failure(400, "Acción no válida");
                request.put("status", action.equals("accept") ? "accepted" : "rejected");
                System.out.println("decisión: " + request);
                out.put("ok", true).put("status", request.getString("status"));
            }
            default -> throw new Failure(404, "Ruta desconocida");
        }
        send(x, 200, "application/json", out.toString());
    }

    /** A trip's snapshot or upload must be of the token's own unit. */
    private static String own(String unit, JSONObject trip) throws Exception {
        if (!unit.equals(trip.optString("unit"))) throw new Failure(403, "La unidad local no coincide con la unidad vinculada");
        return trip.getString("id");
    }

    /**
     * The passenger's side, opened from the unit's QR: ?unit=U asks to see the trip that U shares
     * now; ?request=ID reads the answer, with the trip once the driver accepted.
     */
    private void passenger(HttpExchange x) throws Exception {
        String query = x.getRequestURI().getRawQuery(), unit = param(query, "unit"), id = param(query, "request");
        JSONObject out;
        if (id != null) {
            JSONObject request = requests.get(id);
            if (request == null) throw new Failure(404, "Solicitud no encontrada");
            out = new JSONObject(request.toString());
            if (request.getString("status").equals("accepted")) out.put("trip", snapshots.get(request.getString("trip_id")));
        } else {
            String trip = unit == null ? null : shared.get(unit);
            JSONObject snapshot = trip == null ? null : snapshots.get(trip);
            if (snapshot == null || snapshot.optString("state").equals("finished")) throw new Failure(409, "La unidad no tiene un viaje en curso");
            out = new JSONObject().put("id", UUID.randomUUID().toString()).put("unit", unit)
                    .put("trip_id", trip).put("status", "pending");
            requests.put(out.getString("id"), out);
            System.out.println("solicitud de pasajero: " + out);
        }
        send(x, 200, "application/json", out.toString());
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String param(String query, String name) {
        if (query == null) return null;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
