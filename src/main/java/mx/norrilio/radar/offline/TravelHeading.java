/*
 * Keeps the direction of travel from successive fixes that moved farther than their accuracy, and
 * turns it into the taxi marker's pose. The marker is a side view facing east: it is turned along
 * the travel direction, and mirrored when travel is westward so it never shows upside down. With
 * no direction yet the marker stays as drawn.
 */
package mx.norrilio.radar.offline;

final class TravelHeading {
    private Measurement.Fix from;
    /** Compass bearing in degrees, clockwise from north; NaN until a move is seen. */
    private double bearing = Double.NaN;

    void update(Measurement.Fix fix, long elapsedNow) {
        if (!Measurement.displayable(fix, elapsedNow)) return;
        if (from == null || fix.elapsedMs() < from.elapsedMs()) { from = fix; return; }
        double moved = Measurement.distance(from.lat(), from.lon(), fix.lat(), fix.lon());
        if (moved <= Math.max(from.accuracy(), fix.accuracy())) return;
        double north = fix.lat() - from.lat();
        double east = (fix.lon() - from.lon()) * Math.cos(Math.toRadians(from.lat()));
        bearing = (Math.toDegrees(Math.atan2(east, north)) + 360) % 360;
        from = fix;
    }

    /** Degrees clockwise on screen, between -90 and 90. */
    float rotation() {
        if (Double.isNaN(bearing)) return 0;
        return (float) (mirrored() ? bearing - 270 : bearing - 90);
    }

    boolean mirrored() { return bearing > 180; }
}
