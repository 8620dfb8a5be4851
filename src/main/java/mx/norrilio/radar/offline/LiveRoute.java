/*
 * Builds map points from the newest trip events, or from all of them for a whole route, keeping
 * accepted ones no coarser than 100 m and flagging where the drawn line must break.
 */
package mx.norrilio.radar.offline;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveRoute {
    static JSONArray points(JSONArray events) throws JSONException {
        // Only the last 120 events are scanned; with fewer, scanning starts at 0.
        return points(events, Math.max(0, events.length() - 120));
    }
    static JSONArray points(JSONArray events, int firstEvent) throws JSONException {
        JSONArray gpsPoints = new JSONArray();
        long previous = 0;
        boolean interruption = true;
        for (int i = firstEvent; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            // A missing utc reads as 0, which the check below rejects.
            long utc = event.optLong("utc");
            // Rejected, imprecise (over 100 m) or out-of-order points are skipped and start a new segment.
            if (event.optInt("accepted") != 1 || event.optDouble("accuracy", 999) > 100
                    || utc <= 0
                    || utc < previous) { interruption = true; continue; }
            // Example: times 10000 then 26000 differ by 16000, over 15000, so the line breaks.
            boolean brokenByGap = previous != 0 && utc - previous > 15_000;
            boolean brokenByDevice = event.optString("reason").startsWith("Interrupción");
            boolean breakBefore = gpsPoints.length() == 0
                    || brokenByGap || brokenByDevice || interruption;
            gpsPoints.put(new JSONObject()
                    .put("lat", event.isNull("display_lat") ? event.getDouble("lat") : event.getDouble("display_lat"))
                    .put("lon", event.isNull("display_lon") ? event.getDouble("lon") : event.getDouble("display_lon"))
                    .put("accuracy", event.getDouble("accuracy"))
                    .put("time", utc).put("break_before", breakBefore));
            previous = utc;
            interruption = false;
        }
        return gpsPoints;
    }
}
