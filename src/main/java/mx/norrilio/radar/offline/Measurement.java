/*
 * Checks whether a GPS fix can be shown or trusted for distance, and turns a pair of consecutive
 * fixes into a Step that carries either measured meters or zero with a reason. displayable and
 * valid apply the same checks except the accuracy ceiling, which is 200 m versus 25 m. between
 * applies valid to the current fix only, then rejects repeats, opens an unmeasured segment on long
 * gaps, rejects jumps faster than MAX_SPEED and zeroes moves that fall inside the accuracy radius.
 */
package mx.norrilio.radar.offline;

/** Validación de lecturas GPS y distancia medida entre posiciones consecutivas. */
public final class Measurement {
  /**
   * Maximum age of a fix relative to nowMs; fixes stamped later than nowMs are refused as well.
   */
  private static final long FRESH_MS = 15_000;
  /**
   * Gap after which between reports a new unmeasured segment instead of measuring across it.
   */
  private static final long CONTINUOUS_TRACK_MS = 20_000;
  private static final double MAX_SPEED = 55;

  /**
   * Looser gate than valid, so a point can be displayed even when it is not precise enough to
   * count distance.
   */
  public static boolean displayable(Fix fix, long nowMs) {
    return fix != null && Double.isFinite(fix.lat) && Double.isFinite(fix.lon)
        && Math.abs(fix.lat) <= 90 && Math.abs(fix.lon) <= 180
        && Float.isFinite(fix.accuracy) && fix.accuracy > 0 && fix.accuracy <= 200
        && !fix.mock && fix.elapsedMs <= nowMs && nowMs - fix.elapsedMs <= FRESH_MS;
  }

  public static boolean valid(Fix fix, long nowMs) {
    return fix != null && Double.isFinite(fix.lat) && Double.isFinite(fix.lon)
        && Math.abs(fix.lat) <= 90 && Math.abs(fix.lon) <= 180
        && Float.isFinite(fix.accuracy) && fix.accuracy > 0 && fix.accuracy <= 25
        && !fix.mock && fix.elapsedMs <= nowMs && nowMs - fix.elapsedMs <= FRESH_MS;
  }

  public static Step between(Fix previous, Fix current, long nowMs) {
    // previous is never re-validated here; only the current fix has to pass valid.
    if (!valid(current, nowMs)) return new Step(false, 0, "GPS impreciso, antiguo o simulado");
    if (previous == null) return new Step(true, 0, "Primera posición");
    long dt = current.elapsedMs - previous.elapsedMs;
    // Zero or negative dt is refused here, which also keeps the speed division below from dividing
    // by zero.
    if (dt <= 0) return new Step(false, 0, "Posición repetida");
    // Still reported as usable, so the caller can start from current, but the gap adds 0 meters.
    if (dt > CONTINUOUS_TRACK_MS) return new Step(true, 0, "Interrupción GPS: tramo sin medir");
    double meters = distance(previous.lat, previous.lon, current.lat, current.lon);
    // Meters per second; for example, 120 m over 2000 ms is 60 m/s, which is above 55, so the step
    // is rejected.
    if (meters / (dt / 1000.0) > MAX_SPEED) return new Step(false, 0, "Salto GPS rechazado");
    // A move smaller than the larger accuracy radius, with a floor of 5 m, counts as zero;
    // accuracies of 8 and 12 with a 10 m step give 0.
    if (meters < Math.max(5.0F, Math.max(previous.accuracy, current.accuracy))) {
      return new Step(true, 0, "Sin desplazamiento fiable");
    }
    return new Step(true, meters, "GPS válido");
  }

  public static double distance(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    // a is the haversine term; Math.max below keeps 1 - a from going slightly negative through
    // rounding.
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
        * Math.sin(dLon / 2) * Math.sin(dLon / 2);
    // Spherical Earth radius in meters, so the result is in meters.
    return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(Math.max(0.0, 1 - a)));
  }

  public record Fix(double lat, double lon, float accuracy, long elapsedMs, boolean mock) {}
  public record Step(boolean usable, double meters, String reason) {}

  private Measurement() {}
}
