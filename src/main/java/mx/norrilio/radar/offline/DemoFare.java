/*
 * Computes a demo fare in centavos from distance, slow time and the start time of day in Mexico
 * City.
 */
package mx.norrilio.radar.offline;

import java.util.Calendar;
import java.util.TimeZone;

final class DemoFare {
    static final String VERSION = "poeh-20260922-demo-tic60-v1";
    private DemoFare() {}

    static long cents(double meters, long startedMs) { return cents(meters, startedMs, 0); }

    static long cents(double meters, long startedMs, long slowMs) {
        // Negative slow time is rejected, as is a minute count larger than an int. Partial minutes
        // are dropped.
        if (slowMs < 0 || slowMs / 60000 > Integer.MAX_VALUE) throw new IllegalArgumentException("Tiempo inválido");
        if (!Double.isFinite(meters) || meters < 0 || meters > 1_000_000) throw new IllegalArgumentException("Distancia inválida");
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("America/Mexico_City"));
        c.setTimeInMillis(startedMs);
        int integerMeters = (int) Math.floor(meters);
        // Importe en milésimas de peso; se redondea a centavos al final.
        long milliPesos = 45_000L + 4L * Math.max(0, integerMeters - 4_000) + 1_000L * (slowMs / 60_000);
        int minute = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        // Minutes 1 to 299 (00:01 to 04:59) use 12/10 of the amount. Example: 5000.7 m with no
        // slow time gives 45000+4*1000=49000, which is 4900 cents by day and (588000+50)/100=5880
        // in that window.
        return minute >= 1 && minute < 300 ? (12 * milliPesos + 50) / 100 : (milliPesos + 5) / 10;
    }
}
