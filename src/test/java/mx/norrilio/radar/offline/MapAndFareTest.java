/*
 * Checks the pieces behind the map and the fare: street search in the bundled catalog, slow-time
 * counting, splitting a stored route into drawable pieces and GeoJSON, the road catalog query, the
 * direction marker, and the demo and reference fares. Only the first two tests run the app through
 * Host; the rest call the classes directly with hand-built fixes and epoch times, so each expected
 * number can be traced by hand.
 */
package mx.norrilio.radar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.FileInputStream;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Locale;

import mx.dalteno.common.RoadCatalog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapAndFareTest {
    @Test public void mapSearchesTheBundledCatalog() throws Exception {
        MainActivity app = Host.driver();
        OfflineMap map = (OfflineMap) Host.find(app.getWindow().getDecorView(), v -> v instanceof OfflineMap);
        // Host.await repeats a search for a name in the bundled catalog until it succeeds; only
        // then is a street with no local match searched through the screen, which answers with a
        // toast.
        Host.await(() -> map.search("alamo"));
        Host.type(app, "Buscar calle", "Insurgentes");
        Host.click(app, "Buscar");
        assertEquals("Ninguna calle del mapa local coincide", ShadowToast.getTextOfLatestToast());
    }

    @Test public void slowFixesChargeWholeMinutes() throws Exception {
        MainActivity app = Host.driver();
        Host.click(app, "Iniciar viaje");
        Host.gps(app);
        // Stopped in traffic: a fix every 10 s for a minute.
        for (int i = 0; i < 7; i++) {
            if (i > 0) Host.advance(10_000);
            Host.fix(20.083, -98.367, 0);
        }
        // Seven fixes 10 s apart give six intervals, each under the 15 s cap shown in the counter
        // test, so slow_ms is 6 × 10,000 = 60,000.
        try (TripStore store = new TripStore(app)) {
            JSONObject trip = store.active();
            assertEquals(60_000, trip.getLong("slow_ms"));
            Host.advance(1_000);
            // The shown fare must equal DemoFare for zero distance and that minute, printed with a
            // dot decimal as Locale.US gives.
            assertTrue(Host.texts(app.getWindow().getDecorView()).contains(String.format(Locale.US, "$ %.2f",
                    DemoFare.cents(0, trip.getLong("started"), 60_000) / 100.0)));
        }
    }

    @Test public void ticCounterCountsSlowIntervalsUpToItsCap() {
        TicCounter tics = new TicCounter();
        // The first call has no earlier time and returns 0; later calls return the time since the
        // previous call, 9,000 here, and 40,000 ms is capped to 15,000.
        assertEquals(0, tics.interval(1_000, true, 1));
        assertEquals(9_000, tics.interval(10_000, true, 1));
        assertEquals(15_000, tics.interval(50_000, true, 1));
        // A speed equal to SLOW_SPEED_MPS, a NaN speed or a false flag each count nothing, yet the
        // clock still moves: the slow call at 54,000 returns only 1,000.
        assertEquals(0, tics.interval(51_000, true, TicCounter.SLOW_SPEED_MPS));
        assertEquals(0, tics.interval(52_000, true, Double.NaN));
        assertEquals(0, tics.interval(53_000, false, 1));
        assertEquals(1_000, tics.interval(54_000, true, 0));
        // After reset there is again no earlier time, so the next call returns 0.
        tics.reset();
        assertEquals(0, tics.interval(55_000, true, 0));
    }

    /**
     * One stored fix row at a fixed longitude, with display coordinates null unless the caller
     * sets them.
     */
    private static JSONObject row(long utc, double lat, int accepted, double accuracy, String reason) throws Exception {
        return new JSONObject().put("utc", utc).put("lat", lat).put("lon", -98.367).put("accepted", accepted)
                .put("accuracy", accuracy).put("reason", reason).put("display_lat", JSONObject.NULL).put("display_lon", JSONObject.NULL);
    }

    @Test public void routeBreaksOnGapsInterruptionsAndRejectedFixes() throws Exception {
        JSONArray fixes = new JSONArray();
        for (int i = 0; i < 130; i++) fixes.put(row(1_000 + i * 1_000L, 20.083, 1, 5, "GPS válido"));
        fixes.put(row(150_000, 20.084, 1, 5, "GPS válido"));              // 19 s later
        fixes.put(row(151_000, 20.085, 1, 5, "Interrupción GPS: tramo sin medir"));
        fixes.put(row(152_000, 20.086, 0, 5, "Salto GPS rechazado"));
        fixes.put(row(153_000, 20.087, 1, 150, "GPS válido"));
        fixes.put(row(154_000, 20.088, 1, 5, "GPS válido").put("display_lat", 20.0881).put("display_lon", -98.3671));
        // After the 130 one-second rows, the five trailing rows yield only three more pieces, and
        // the last piece begins at the display coordinates, which replace the raw lat and lon in
        // segments and in the GeoJSON.
        List<List<double[]>> segments = RouteGeometry.segments(fixes);
        assertEquals(4, segments.size());
        assertEquals(130, segments.get(0).size());
        // Points are [longitude, latitude], the GeoJSON order.
        assertEquals(-98.367, segments.get(0).get(0)[0], 0);
        assertEquals(20.0881, segments.get(3).get(0)[1], 0);
        assertEquals(-98.3671, RouteGeometry.geoJson(fixes).getJSONArray("coordinates").getJSONArray(3).getJSONArray(0).getDouble(0), 0);
    }

    @Test public void catalogQueryKeepsMainRoadsWhenZoomedOut() throws Exception {
        RoadCatalog catalog = new RoadCatalog(new FileInputStream("src/main/assets/hidalgo-roads.bin"));
        // The bundled file also holds roads with no name.
        assertTrue(catalog.roads.stream().anyMatch(r -> r.name.isEmpty()));
        // Boxes are given west, south, east, north; the true flag keeps only main roads, so a
        // named side street inside the box drops out, and a box away from the data returns
        // nothing.
        List<RoadCatalog.Road> all = catalog.query(-98.368, 20.082, -98.366, 20.084, false);
        List<RoadCatalog.Road> main = catalog.query(-98.368, 20.082, -98.366, 20.084, true);
        assertTrue(main.size() > 0 && main.size() < all.size());
        assertTrue(all.stream().anyMatch(r -> r.name.equals("Calle Hidalgo")));
        assertFalse(main.stream().anyMatch(r -> r.name.equals("Calle Hidalgo")));
        assertTrue(catalog.query(-98.1, 20.3, -98.0, 20.4, false).isEmpty());
    }

    @Test public void headingTurnsTheMarkerAndMirrorsItWestward() {
        TravelHeading heading = new TravelHeading();
        // Two fixes about 2 m apart leave rotation at 0; about 20 m further north gives -90, and a
        // 0.0005° west step, about 52 m at this latitude, gives rotation 0 with the marker
        // mirrored.
        heading.update(new Measurement.Fix(20.083, -98.367, 5, 1_000, false), 1_000);
        heading.update(new Measurement.Fix(20.08302, -98.367, 5, 2_000, false), 2_000);
        assertEquals(0, heading.rotation(), 0);
        heading.update(new Measurement.Fix(20.0832, -98.367, 5, 3_000, false), 3_000);
        assertEquals(-90, heading.rotation(), 0.5);
        assertFalse(heading.mirrored());
        heading.update(new Measurement.Fix(20.0832, -98.3675, 5, 4_000, false), 4_000);
        assertEquals(0, heading.rotation(), 0.5);
        assertTrue(heading.mirrored());
    }

    /**
     * Epoch milliseconds for a local time on one fixed day in the Mexico City zone, so the fare
     * windows are tested in local time.
     */
    private static long mexico(int hour, int minute) {
        return ZonedDateTime.of(2026, 12, 16, hour, minute, 0, 0, ZoneId.of("America/Mexico_City")).toInstant().toEpochMilli();
    }

    @Test public void demoFareChargesTheNightWindowAndWholeSlowMinutes() {
        // Same distance at four clock times: exactly midnight and 05:00 give 4900 cents, while
        // 00:01 and 04:59 give 5880, that is 1.2 × 4900, so both ends of the night window fall
        // outside it.
        assertEquals(4900, DemoFare.cents(5000.7, mexico(0, 0)));
        assertEquals(5880, DemoFare.cents(5000.7, mexico(0, 1)));
        assertEquals(5880, DemoFare.cents(5000.7, mexico(4, 59)));
        assertEquals(4900, DemoFare.cents(5000.7, mexico(5, 0)));
        // 179,999 ms is 1 ms short of three minutes, so only whole slow minutes are charged.
        assertEquals(4700, DemoFare.cents(0, mexico(12, 0), 179_999));
    }

    @Test public void referenceFareServesPachucaAndMineralDeLaReformaOnly() {
        // The two served codes give the demo fare's day and night amounts; any other code, or 1440
        // as the last argument, throws IllegalArgumentException.
        assertEquals(4900, FareTrial.cents("13048", 5000, 0, 600));
        assertEquals(5880, FareTrial.cents("13051", 5000, 0, 60));
        for (Runnable refused : new Runnable[]{() -> FareTrial.cents("13001", 5000, 0, 600),
                () -> FareTrial.cents("13048", 5000, 0, 1440)}) {
            try { refused.run(); fail(); } catch (IllegalArgumentException expected) {}
        }
    }
}
