/*
 * Computes a trial passenger fare in cents for two accepted municipality codes, rejecting
 * out-of-range inputs with IllegalArgumentException. Works in tenths of a cent and rounds half up
 * to cents.
 */
package mx.norrilio.radar.offline;

/** Local reference fare calculator for trial runs. */
public final class FareTrial {
    public static final String VERSION = "pachuca-reference-20260922";

    /** Returns the passenger fare in cents, rounded half up. */
    public static long cents(String municipality, int meters, int manualTestTics, int minuteOfDay) {
        if (!municipality.equals("13048") && !municipality.equals("13051")) {
            throw new IllegalArgumentException("Tarifa no validada para este municipio");
        }
        if (meters < 0 || meters > 1_000_000 || manualTestTics < 0 || manualTestTics > 1440 ||
                minuteOfDay < 0 || minuteOfDay >= 1440) {
            throw new IllegalArgumentException("Datos de prueba inválidos");
        }
        // Amount in tenths of a cent: base plus distance beyond the first 4000 m plus test tics.
        long numerator = Math.max(0, meters - 4000) * 4L + 45000L + manualTestTics * 1000L;
        // Minutes 1..299 carry a 20 % surcharge.
        if (minuteOfDay >= 1 && minuteOfDay < 300) {
            // Twelve hundredths of tenths equals 1.2 times the base amount in cents, and adding 50
            // rounds half up. For 5000 m and no tics: 49000 gives 5880 instead of 4900.
            return (12L * numerator + 50L) / 100L;
        }
        return (5L + numerator) / 10L;
    }

    private FareTrial() {}
}
