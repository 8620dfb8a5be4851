/*
 * Keeps taxi trips and their GPS fixes in a local SQLite database and turns them into JSON for
 * display, export and upload. A trip is opened by start, advanced by tick and fix while it runs,
 * and closed through state. A unique partial index allows at most one running or waiting trip, and
 * active finds that trip for most writes. Finished trips with the current fare version are queued
 * by pendingTripId, built by syncPayload and marked delivered by acknowledge. track keeps an
 * in-memory copy of a trip's fixes and only reads rows newer than the last one it saw.
 */
package mx.norrilio.radar.offline;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TripStore extends SQLiteOpenHelper {
    private final Context context;
    /**
     * Together with cachedFixId and cachedTrack, names the trip whose fixes are cached; all three
     * are reset together when another trip is requested.
     */
    private String cachedTrip = "";
    private long cachedFixId;
    private JSONArray cachedTrack = new JSONArray();
    TripStore(Context c){
        // Schema version 4; onCreate must end at the same layout that onUpgrade reaches from any
        // older version.
        super(c,"radar-pilot.db",null,4);
        context=c.getApplicationContext();
        setWriteAheadLoggingEnabled(true);
    }

    /**
     * Device boot count, or -1 when the setting cannot be read; each trip stores it so tick can
     * detect a restart, since elapsedRealtime starts again from zero after a reboot.
     */
    private int boot(){return Settings.Global.getInt(context.getContentResolver(),Settings.Global.BOOT_COUNT,-1);}
    @Override public void onCreate(SQLiteDatabase db){
        db.execSQL("CREATE TABLE trips(id TEXT PRIMARY KEY, operator TEXT NOT NULL, unit TEXT NOT NULL, started INTEGER NOT NULL, ended INTEGER, state TEXT NOT NULL, meters REAL NOT NULL DEFAULT 0, last_elapsed INTEGER NOT NULL, boot INTEGER NOT NULL, duration INTEGER NOT NULL DEFAULT 0, review INTEGER NOT NULL DEFAULT 0, delivery TEXT NOT NULL DEFAULT 'local_only')");
        // New installs reuse the same ALTER steps as upgrades, so both paths give identical
        // columns and defaults.
        addFareColumns(db); addRegionColumns(db);
        db.execSQL("ALTER TABLE trips ADD COLUMN measurement_version TEXT NOT NULL DEFAULT 'legacy-gps-1'");
        db.execSQL("CREATE TABLE fixes(id INTEGER PRIMARY KEY AUTOINCREMENT,trip TEXT NOT NULL,lat REAL,lon REAL,accuracy REAL,utc INTEGER,elapsed INTEGER,accepted INTEGER,meters REAL,reason TEXT,slow_ms INTEGER NOT NULL DEFAULT 0)");
        addEvidenceColumns(db);
        db.execSQL("CREATE INDEX fix_trip ON fixes(trip,id)");
        // Indexing the constant 1 over only running or waiting rows makes a second active trip
        // break uniqueness, so start's insertOrThrow fails while another trip is active.
        db.execSQL("CREATE UNIQUE INDEX one_active_trip ON trips((1)) WHERE state IN ('running','waiting')");
    }
    private void addFareColumns(SQLiteDatabase db){db.execSQL("ALTER TABLE trips ADD COLUMN slow_ms INTEGER NOT NULL DEFAULT 0");db.execSQL("ALTER TABLE trips ADD COLUMN fare_version TEXT NOT NULL DEFAULT 'legacy-no-tics'");}
    private void addRegionColumns(SQLiteDatabase db){db.execSQL("ALTER TABLE trips ADD COLUMN origin_municipality TEXT NOT NULL DEFAULT 'unknown'");db.execSQL("ALTER TABLE trips ADD COLUMN regional_profile TEXT NOT NULL DEFAULT 'legacy-region-unknown'");}
    private void addEvidenceColumns(SQLiteDatabase db){db.execSQL("ALTER TABLE fixes ADD COLUMN speed_mps REAL");db.execSQL("ALTER TABLE fixes ADD COLUMN speed_accuracy REAL");db.execSQL("ALTER TABLE fixes ADD COLUMN display_lat REAL");db.execSQL("ALTER TABLE fixes ADD COLUMN display_lon REAL");db.execSQL("ALTER TABLE fixes ADD COLUMN measurement_version TEXT NOT NULL DEFAULT 'legacy-gps-1'");}
    @Override public void onUpgrade(SQLiteDatabase db,int from,int to){
        // Each step runs when the old version is below it, so an upgrade from 1 to 4 applies all
        // three in order; fixes.slow_ms is added here, while onCreate puts it in the CREATE
        // statement.
        if(from<2&&to>=2){addFareColumns(db);db.execSQL("ALTER TABLE fixes ADD COLUMN slow_ms INTEGER NOT NULL DEFAULT 0");}
        if(from<3&&to>=3)addRegionColumns(db);
        if(from<4&&to>=4){db.execSQL("ALTER TABLE trips ADD COLUMN measurement_version TEXT NOT NULL DEFAULT 'legacy-gps-1'");addEvidenceColumns(db);}
    }

    JSONObject active(){try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM trips WHERE state IN ('running','waiting') LIMIT 1",null)){return c.moveToFirst()?row(c):null;}}
    String start(String operator,String unit){return start(operator,unit,"unknown");}
    String start(String operator,String unit,String municipality){
        String id=UUID.randomUUID().toString();ContentValues v=new ContentValues();
        // Wall time goes to started for display and export, while last_elapsed and boot anchor the
        // monotonic timing that tick adds to duration.
        v.put("id",id);v.put("operator",operator);v.put("unit",unit);v.put("started",System.currentTimeMillis());v.put("last_elapsed",SystemClock.elapsedRealtime());v.put("boot",boot());v.put("state","running");v.put("fare_version",DemoFare.VERSION);v.put("measurement_version",MotionFilter.VERSION);v.put("origin_municipality",municipality);v.put("regional_profile",RegionalProfile.title(municipality));
        getWritableDatabase().insertOrThrow("trips",null,v);return id;
    }
    /**
     * Changes only the active trip and does nothing when none is active; "finished" also stamps
     * ended, which takes the trip out of active and lets pendingTripId pick it.
     */
    void state(String state){JSONObject a=active();if(a==null)return;ContentValues v=new ContentValues();v.put("state",state);if(state.equals("finished"))v.put("ended",System.currentTimeMillis());getWritableDatabase().update("trips",v,"id=?",new String[]{a.optString("id")});}
    void tick(long elapsed){
        JSONObject a=active();if(a==null)return;
        // Example: last_elapsed 10000 and elapsed 12500 give delta 2500, which is added to
        // duration, and 12500 becomes the new anchor.
        long delta=elapsed-a.optLong("last_elapsed");
        // A clock jump backwards or a reboot means the trip can no longer be timed reliably.
        if(delta<0||a.optInt("boot")!=boot()){getWritableDatabase().execSQL("UPDATE trips SET state='interrupted', review=1, ended=? WHERE id=?",new Object[]{System.currentTimeMillis(),a.optString("id")});return;}
        getWritableDatabase().execSQL("UPDATE trips SET duration=duration+?, last_elapsed=? WHERE id=?",new Object[]{delta,elapsed,a.optString("id")});
    }
    void review(){getWritableDatabase().execSQL("UPDATE trips SET review=1 WHERE state IN ('running','waiting')");}
    void fix(Measurement.Fix f,long utc,Measurement.Step s){fix(f,utc,s,0);}
    void fix(Measurement.Fix f,long utc,Measurement.Step s,long slowMs){fix(f,utc,s,slowMs,Double.NaN,Double.NaN,null);}
    void fix(Measurement.Fix f,long utc,Measurement.Step s,long slowMs,double speed,double speedAccuracy,Measurement.Fix display){
        // Slow time per fix must lie between 0 and 15000 ms; anything else is rejected before the
        // database is touched.
        if(slowMs<0||slowMs>15_000)throw new IllegalArgumentException("Intervalo inválido");
        // The fix row and the trip totals are written in one transaction, so both change together
        // or not at all; with no active trip nothing is written.
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        // Slow time is credited only for a usable step on a trip started under the current fare
        // version, otherwise 0. NaN speed or speed accuracy and a null display fix leave those columns
        // NULL.
        try{JSONObject a=active();if(a!=null){ContentValues v=new ContentValues();v.put("trip",a.optString("id"));v.put("lat",f.lat());v.put("lon",f.lon());v.put("accuracy",f.accuracy());v.put("utc",utc);v.put("elapsed",f.elapsedMs());v.put("accepted",s.usable()?1:0);v.put("meters",s.meters());v.put("reason",s.reason());v.put("measurement_version",MotionFilter.VERSION);if(Double.isFinite(speed))v.put("speed_mps",speed);if(Double.isFinite(speedAccuracy))v.put("speed_accuracy",speedAccuracy);if(display!=null){v.put("display_lat",display.lat());v.put("display_lon",display.lon());}v.put("slow_ms",s.usable()&&a.optString("fare_version").equals(DemoFare.VERSION)?slowMs:0);db.insertOrThrow("fixes",null,v);
            // Unusable steps, and reasons starting with "Interrupción", flag the trip for review
            // within the same transaction.
            db.execSQL("UPDATE trips SET meters=meters+?, slow_ms=slow_ms+? WHERE id=?",new Object[]{s.meters(),s.usable()&&a.optString("fare_version").equals(DemoFare.VERSION)?slowMs:0,a.optString("id")});if(!s.usable()||s.reason().startsWith("Interrupción"))review();}
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    JSONArray track(){JSONObject a=active();return a==null?new JSONArray():track(a.optString("id"));}
    JSONArray track(String trip){
        // Asking for a different trip drops the cache and reads again from fix id 0.
        if(!trip.equals(cachedTrip)){cachedTrip=trip;cachedFixId=0;cachedTrack=new JSONArray();}
        // Only fixes with ids above the last cached one are read, in id order; with ids 1 to 40
        // cached, the next call reads from 41 on.
        try(Cursor c=getReadableDatabase().rawQuery("SELECT id,lat,lon,accuracy,utc,elapsed,meters,accepted,reason,speed_mps,speed_accuracy,display_lat,display_lon,measurement_version FROM fixes WHERE trip=? AND id>? ORDER BY id",new String[]{trip,Long.toString(cachedFixId)})){
            while(c.moveToNext()){JSONObject point=row(c);cachedTrack.put(point);cachedFixId=point.optLong("id");}
        }
        // The same growing array is returned on every call, so callers holding it see later
        // appends.
        return cachedTrack;
    }
    JSONObject trip(String id){try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM trips WHERE id=?",new String[]{id})){return c.moveToFirst()?row(c):null;}}
    JSONArray history(){JSONArray out=new JSONArray();try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM trips ORDER BY started DESC LIMIT 100",null)){while(c.moveToNext())out.put(row(c));}return out;}
    JSONObject exportAll() throws JSONException{
        // Marks the export as simulated; upload status lives in each trip's delivery column.
        JSONObject root=new JSONObject();root.put("schema","radar-offline-pilot/3");root.put("simulation",true);root.put("syncStatus","see_trip_delivery");JSONArray trips=new JSONArray();
        try(Cursor tc=getReadableDatabase().rawQuery("SELECT * FROM trips ORDER BY started",null)){
            while(tc.moveToNext()){
                JSONObject trip=row(tc);
                JSONArray fixes=new JSONArray();
                try(Cursor fc=getReadableDatabase().rawQuery("SELECT * FROM fixes WHERE trip=? ORDER BY id",new String[]{trip.optString("id")})){
                    while(fc.moveToNext())fixes.put(row(fc));
                }
                trip.put("fixes",fixes);
                trip.put("route_geojson",RouteGeometry.geoJson(fixes));
                trip.put("route_coordinate_order","longitude,latitude");
                // Whole minutes of slow time, rounded down: slow_ms 125000 gives 2.
                trip.put("demo_tics",trip.optLong("slow_ms")/60000L);
                trip.put("demo_amount_cents",DemoFare.cents(trip.optDouble("meters"),trip.optLong("started"),trip.optLong("slow_ms")));
                trip.put("tariff_authorized",false);
                trips.put(trip);
            }
        }
        root.put("trips",trips);
        return root;
    }
    /**
     * Oldest finished, unsent trip with the current fare version; id breaks ties between equal
     * start times so the order is stable.
     */
    String pendingTripId(){try(Cursor c=getReadableDatabase().rawQuery("SELECT id FROM trips WHERE state='finished' AND delivery<>'sent' AND fare_version=? ORDER BY started,id LIMIT 1",new String[]{DemoFare.VERSION})){return c.moveToFirst()?c.getString(0):null;}}
    int pendingCount(){try(Cursor c=getReadableDatabase().rawQuery("SELECT count(*) FROM trips WHERE state='finished' AND delivery<>'sent' AND fare_version=?",new String[]{DemoFare.VERSION})){c.moveToFirst();return c.getInt(0);}}
    JSONObject syncPayload(String id) throws JSONException{
        JSONObject trip=trip(id);
        // Unknown ids and trips that are not finished throw instead of being uploaded.
        if(trip==null||!"finished".equals(trip.optString("state")))throw new IllegalArgumentException("Solo viajes terminados");
        JSONArray fixes=new JSONArray();
        try(Cursor c=getReadableDatabase().rawQuery("SELECT * FROM fixes WHERE trip=? ORDER BY id",new String[]{id})){while(c.moveToNext())fixes.put(row(c));}
        return trip.put("fixes",fixes).put("demo_amount_cents",DemoFare.cents(trip.optDouble("meters"),trip.optLong("started"),trip.optLong("slow_ms"))).put("tariff_authorized",false);
    }
    void acknowledge(String id,JSONObject response) throws JSONException{
        // The reply confirms only if ok and stored are true and trip_id echoes this id; otherwise
        // the trip stays pending.
        if(!response.optBoolean("ok")||!response.optBoolean("stored")||!id.equals(response.optString("trip_id")))throw new JSONException("El servidor no confirmó este viaje");
        // The state condition keeps a trip that is no longer finished from being marked sent.
        getWritableDatabase().execSQL("UPDATE trips SET delivery='sent' WHERE id=? AND state='finished'",new Object[]{id});
    }
    /**
     * Copies each column under its name: SQL NULL becomes JSONObject.NULL so the key stays
     * present, integers become long, floats double, everything else a string.
     */
    private JSONObject row(Cursor c){JSONObject o=new JSONObject();try{for(int i=0;i<c.getColumnCount();i++){Object v;switch(c.getType(i)){case Cursor.FIELD_TYPE_NULL:v=JSONObject.NULL;break;case Cursor.FIELD_TYPE_INTEGER:v=c.getLong(i);break;case Cursor.FIELD_TYPE_FLOAT:v=c.getDouble(i);break;default:v=c.getString(i);}o.put(c.getColumnName(i),v);}return o;}catch(JSONException e){throw new IllegalStateException(e);}}
}
