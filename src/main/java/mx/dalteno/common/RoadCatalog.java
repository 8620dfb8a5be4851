/*
 * Reads the bundled road catalog and answers which roads meet a map box. The file is big-endian,
 * as DataInputStream reads it:
 *   4 bytes  "RDC1"
 *   int      road count
 *   per road: byte flags (bit 0 set for a main road), UTF name (empty when unnamed),
 *             int point count, then that many pairs of double longitude, double latitude.
 */
package mx.dalteno.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class RoadCatalog {
    public final List<Road> roads = new ArrayList<>();

    public RoadCatalog(InputStream source) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(source))) {
            byte[] magic = new byte[4];
            in.readFully(magic);
            if (!"RDC1".equals(new String(magic, StandardCharsets.US_ASCII)))
                throw new IOException("Catálogo de calles no reconocido");
            for (int count = in.readInt(); count > 0; count--) {
                boolean main = (in.readByte() & 1) != 0;
                String name = in.readUTF();
                double[] points = new double[in.readInt() * 2];
                for (int i = 0; i < points.length; i++) points[i] = in.readDouble();
                roads.add(new Road(name, points, main));
            }
        }
    }

    public List<Road> query(double minLon, double minLat, double maxLon, double maxLat, boolean mainOnly) {
        List<Road> found = new ArrayList<>();
        for (Road r : roads)
            if ((r.main || !mainOnly) && r.minLon <= maxLon && r.maxLon >= minLon
                    && r.minLat <= maxLat && r.maxLat >= minLat) found.add(r);
        return found;
    }

    public static final class Road {
        public final String name;
        /** Longitude and latitude interleaved. */
        public final double[] points;
        final boolean main;
        final double minLon, minLat, maxLon, maxLat;

        Road(String name, double[] points, boolean main) {
            this.name = name; this.points = points; this.main = main;
            double l = 180, b = 90, r = -180, t = -90;
            for (int i = 0; i < points.length; i += 2) {
                l = Math.min(l, points[i]); r = Math.max(r, points[i]);
                b = Math.min(b, points[i + 1]); t = Math.max(t, points[i + 1]);
            }
            minLon = l; minLat = b; maxLon = r; maxLat = t;
        }
    }
}
