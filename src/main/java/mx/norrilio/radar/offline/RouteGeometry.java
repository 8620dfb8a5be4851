/*
 * Turns a trip's fix rows into drawable line segments of {longitude, latitude} points, breaking
 * the line where LiveRoute does, over the whole trip. geoJson gives the same segments as a
 * MultiLineString.
 */
package mx.norrilio.radar.offline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RouteGeometry {
    private RouteGeometry() {}

    static List<List<double[]>> segments(JSONArray fixes) {
        List<List<double[]>> segments = new ArrayList<>();
        try {
            JSONArray points = LiveRoute.points(fixes, 0);
            for (int i = 0; i < points.length(); i++) {
                JSONObject p = points.getJSONObject(i);
                if (p.getBoolean("break_before")) segments.add(new ArrayList<>());
                segments.get(segments.size() - 1).add(new double[]{p.getDouble("lon"), p.getDouble("lat")});
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return segments;
    }

    static JSONObject geoJson(JSONArray fixes) throws JSONException {
        JSONArray lines = new JSONArray();
        for (List<double[]> segment : segments(fixes)) {
            JSONArray line = new JSONArray();
            for (double[] q : segment) line.put(new JSONArray().put(q[0]).put(q[1]));
            lines.put(line);
        }
        return new JSONObject().put("type", "MultiLineString").put("coordinates", lines);
    }
}
