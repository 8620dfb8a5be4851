/*
 * Draws an offline street map from a bundled road catalog and overlays the recorded trip line,
 * start and end markers and the vehicle's current position. The user can pan and pinch-zoom the
 * map. It uses a flat projection around lat/lon, where scale is pixels per degree of latitude and
 * longitude distances are shrunk by cos(lat). Callers feed position() while driving or showTrip()
 * for a finished trip. Touch gestures pause following for a few seconds, after which the next
 * position() recenters on the vehicle.
 */
package mx.norrilio.radar.offline;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import mx.dalteno.common.RoadCatalog;

import org.json.JSONArray;

final class OfflineMap extends View {
/**
 * Shared by every map instance so the catalog asset is parsed once per process; load() fills it
 * under the class lock.
 */
private static RoadCatalog sharedCatalog;
private static final long EXPLORE_MS = 5000;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path drawPath = new Path();
    private final Set<String> names = new HashSet<>();
    private final ArrayList<RectF> labelBounds = new ArrayList<>();
    private RoadCatalog catalog;
    /**
     * scale starts at 90000 pixels per degree. follow keeps the view centered on each new
     * position, and resumeFollowAt is the uptime after which following may resume.
     */
    private final ScaleGestureDetector zoom; private double lat=20.083, lon=-98.367, scale=90000; private boolean follow=true,ready,touching,fitPending; private long resumeFollowAt; private float lastX,lastY; private Measurement.Fix fix; private String error="Cargando cartografía local…"; private final TravelHeading heading=new TravelHeading();
    private JSONArray route=new JSONArray(); private List<List<double[]>> routeSegments=new ArrayList<>(); private int routeCount=-1; private boolean overview;
    private final Rect taxiSource=new Rect(); private final RectF taxiBounds=new RectF(); private final Paint taxiPaint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private Bitmap taxiMarker;
    private static synchronized RoadCatalog load(Context context) throws IOException{if(sharedCatalog==null)sharedCatalog=new RoadCatalog(context.getAssets().open("hidalgo-roads.bin"));return sharedCatalog;}
    /**
     * Only the band from 30% to 70% of the marker's height is drawn; for a 200-pixel-tall image
     * that is rows 60 to 140. An unreadable image leaves taxiMarker null, and onDraw then draws a
     * plain dot.
     */
    OfflineMap(Context c){super(c);setContentDescription("Mapa offline de Hidalgo. Arrastra para desplazar y usa dos dedos para ampliar.");try(InputStream in=c.getAssets().open("taxi-marker.png")){taxiMarker=BitmapFactory.decodeStream(in); if(taxiMarker!=null)taxiSource.set(0,Math.round(taxiMarker.getHeight()*.30f),taxiMarker.getWidth(),Math.round(taxiMarker.getHeight()*.70f));}catch(IOException ignored){}
        zoom=new ScaleGestureDetector(c,new ScaleGestureDetector.SimpleOnScaleGestureListener(){public boolean onScale(ScaleGestureDetector d){scale=Math.max(4000,Math.min(900000,scale*d.getScaleFactor()));invalidate();return true;}});
// The catalog loads off the UI thread, and catalog and ready are set only through post(), so
// onDraw sees both change together on the UI thread.
new Thread(()->{try{RoadCatalog loaded=load(c); post(()->{catalog=loaded;ready=true;invalidate();});}catch(Exception e){post(()->{error="No se pudo abrir el mapa local"; invalidate();});}},"offline-map").start();}
    /**
     * Segments are rebuilt only when a different array is passed or its length changed, so points
     * appended to the same array are picked up on the next call.
     */
    private void setTrack(JSONArray track){if(track!=route||track.length()!=routeCount){route=track;routeCount=track.length();routeSegments=RouteGeometry.segments(track);}}
    /**
     * Fitting is deferred to onDraw because the view may not have a size yet.
     */
    void showTrip(JSONArray track){overview=true; follow=false; fix=null; setTrack(track); fitPending=true; invalidate();}
    /**
     * The scale is the tighter of the width and height fits after margins, with spans floored at
     * 0.0001 degrees. For example, a trip 0.02 degrees tall with 1000 usable pixels of height
     * gives 50000, unless the width fit is smaller. The result is clamped to 100..250000, not to
     * the zoom range.
     */
    private void fitRoute(){double l=180,r=-180,b=90,t=-90;boolean any=false;for(List<double[]>s:routeSegments)for(double[]q:s){any=true;l=Math.min(l,q[0]);r=Math.max(r,q[0]);b=Math.min(b,q[1]);t=Math.max(t,q[1]);}if(any){lat=(t+b)/2;lon=(l+r)/2;double fitted=Math.min(Math.max(20,getWidth()-dp(70))/(Math.max(.0001,r-l)*Math.cos(Math.toRadians(lat))),Math.max(20,getHeight()-dp(90))/Math.max(.0001,t-b));scale=Math.max(100,Math.min(250000,fitted));}fitPending=false;}
    private float dp(float n){return n*getResources().getDisplayMetrics().density;}
    /**
     * Following resumes here rather than on a timer, so the pause from explore() ends only with a
     * position update after the delay. While a finger is down, the view never jumps.
     */
    void position(Measurement.Fix f, JSONArray track){overview=false;heading.update(f,SystemClock.elapsedRealtime());fix=f;setTrack(track);if(!touching&&!follow&&SystemClock.uptimeMillis()>=resumeFollowAt)follow=true;if(follow&&!touching&&f!=null){lat=f.lat();lon=f.lon();}invalidate();}
    void center(){follow=true;resumeFollowAt=0;if(fix!=null){lat=fix.lat();lon=fix.lon();}invalidate();}
    // Pauses following the vehicle; position() resumes it once the delay has passed.
    private void explore(){follow=false;resumeFollowAt=SystemClock.uptimeMillis()+EXPLORE_MS;}
    void zoomBy(double f){scale=Math.max(4000,Math.min(900000,scale*f));invalidate();}
    /**
     * Points are interleaved lon,lat pairs. The first road whose accent-free uppercase name
     * contains the query is centered on its first point, and an empty query matches the first
     * named road.
     */
    boolean search(String q){if(catalog==null)return false;for(RoadCatalog.Road r:catalog.roads)if(!r.name.isEmpty()&&normal(r.name).contains(normal(q))){lon=r.points[0];lat=r.points[1];explore();scale=140000;invalidate();return true;}return false;}
    /**
     * normal turns "Álamo" into "ALAMO". x and y project around the view center: at scale 90000, a
     * point 0.001 degrees north of lat lands 90 pixels above the center.
     */
    private String normal(String s){return Normalizer.normalize(s,Normalizer.Form.NFD).replaceAll("\\p{M}","").toUpperCase(Locale.ROOT);} private float x(double lng){return (float)(getWidth()/2+(lng-lon)*scale*Math.cos(Math.toRadians(lat)));} private float y(double la){return (float)(getHeight()/2-(la-lat)*scale);}
    /**
     * The query box extends 100 pixels past each edge so roads entering from off screen still
     * draw. The last argument is true only below scale 18000.
     */
    @Override protected void onDraw(Canvas c){super.onDraw(c);c.drawColor(Color.rgb(246,243,234));if(!ready){p.setColor(Color.DKGRAY);p.setTextSize(30);c.drawText(error,20,60,p);return;}if(fitPending&&getWidth()>0&&getHeight()>0)fitRoute();double halfLat=(getHeight()/2.0+100)/scale,halfLon=(getWidth()/2.0+100)/(scale*Math.cos(Math.toRadians(lat)));List<RoadCatalog.Road>vis=catalog.query(lon-halfLon,lat-halfLat,lon+halfLon,lat+halfLat,scale<18000);
 // Every road gets its wide tan casing in the first pass and its white core in the second, so no
 // casing covers another road's core.
 for(int pass=0;pass<2;pass++){p.setColor(pass==0?Color.rgb(213,204,186):Color.WHITE);p.setStrokeWidth(pass==0?dp(4):dp(2.5f));p.setStyle(Paint.Style.STROKE);for(RoadCatalog.Road r:vis){drawPath.rewind();for(int i=0;i<r.points.length;i+=2){float xx=x(r.points[i]),yy=y(r.points[i+1]);if(i==0)drawPath.moveTo(xx,yy);else drawPath.lineTo(xx,yy);}c.drawPath(drawPath,p);}}
    // Labels appear only above scale 65000, at most 14 and once per name, anchored at each road's
    // first point. A label is skipped if it leaves the margins or overlaps one already placed; the
    // bottom margin clears the attribution strip.
    p.setStyle(Paint.Style.FILL);p.setColor(Color.rgb(94,85,77));p.setTextSize(dp(10));int labels=0;names.clear();labelBounds.clear();if(scale>65000)for(RoadCatalog.Road r:vis){float xx=x(r.points[0]),yy=y(r.points[1]);if(r.name.isEmpty()||names.contains(r.name)||labels>=14)continue;RectF label=new RectF(xx-dp(3),yy-dp(12),xx+p.measureText(r.name)+dp(3),yy+dp(4));if(label.left<dp(6)||label.right>getWidth()-dp(6)||label.top<dp(6)||label.bottom>getHeight()-dp(24))continue;boolean overlaps=false;for(RectF used:labelBounds)if(RectF.intersects(used,label)){overlaps=true;break;}if(overlaps)continue;c.drawText(r.name,xx,yy,p);labelBounds.add(label);names.add(r.name);labels++;}
    if(vis.isEmpty()){p.setTextSize(dp(12));c.drawText("Sin calles registradas en esta vista",dp(12),dp(28),p);}
    // Each segment starts with moveTo so gaps between segments stay open. The line is stroked at
    // 9, 7 and 4 dp for a tan edge, a white gap and a dark core. The end marker shows only in trip
    // overview.
    Path travelled=new Path();double[]start=null,last=null;for(List<double[]>seg:routeSegments){boolean first=true;for(double[]q:seg){if(start==null)start=q;last=q;if(first){travelled.moveTo(x(q[0]),y(q[1]));first=false;}else travelled.lineTo(x(q[0]),y(q[1]));}}p.setStyle(Paint.Style.STROKE);p.setStrokeCap(Paint.Cap.ROUND);p.setStrokeJoin(Paint.Join.ROUND);p.setColor(0xFFB38E5D);p.setStrokeWidth(dp(9));c.drawPath(travelled,p);p.setColor(Color.WHITE);p.setStrokeWidth(dp(7));c.drawPath(travelled,p);p.setColor(0xFF8A1538);p.setStrokeWidth(dp(4));c.drawPath(travelled,p);p.setStyle(Paint.Style.FILL);p.setStrokeCap(Paint.Cap.BUTT);if(start!=null)routeMarker(c,start,"I",0xFF24735B);if(overview&&last!=null)routeMarker(c,last,"F",0xFF8A1538);
    // Accuracy in meters becomes degrees by dividing by 111195 meters per degree, then pixels by
    // multiplying by scale: 20 m at scale 90000 is about 16 pixels. The marker sits 9 dp above the
    // point, rotated and optionally mirrored about its own center.
    if(fix!=null){float fx=x(fix.lon()),fy=y(fix.lat());p.setColor(0x22621132);double degrees=fix.accuracy()/111195.0f;c.drawCircle(fx,fy,(float)(scale*degrees),p);if(taxiMarker!=null){float width=dp(76),height=width*taxiSource.height()/taxiSource.width();taxiBounds.set(fx-width/2,fy-height-dp(9),fx+width/2,fy-dp(9));c.save();c.rotate(heading.rotation(),taxiBounds.centerX(),taxiBounds.centerY());if(heading.mirrored())c.scale(-1,1,taxiBounds.centerX(),taxiBounds.centerY());c.drawBitmap(taxiMarker,taxiSource,taxiBounds,taxiPaint);c.restore();p.setColor(0xFFB38E5D);p.setStrokeWidth(dp(2));c.drawLine(fx,fy-dp(5),fx,fy,p);p.setColor(Color.WHITE);c.drawCircle(fx,fy,dp(5),p);p.setColor(DriverDashboardView.WINE);c.drawCircle(fx,fy,dp(3),p);}else{p.setColor(Color.WHITE);c.drawCircle(fx,fy,dp(8),p);p.setColor(DriverDashboardView.WINE);c.drawCircle(fx,fy,dp(5),p);}}
    p.setColor(0xDDFFFFFF);c.drawRect(0,getHeight()-dp(20),getWidth(),getHeight(),p);p.setColor(Color.DKGRAY);p.setTextSize(dp(10));c.drawText("© OpenStreetMap contributors · ODbL · Hidalgo offline",dp(6),getHeight()-dp(6),p);}
    /**
     * Restores the default typeface so later text in onDraw is not bold.
     */
    private void routeMarker(Canvas c,double[]point,String label,int color){float xx=x(point[0]),yy=y(point[1]);p.setColor(Color.WHITE);c.drawCircle(xx,yy,dp(10),p);p.setColor(color);c.drawCircle(xx,yy,dp(8),p);p.setColor(Color.WHITE);p.setTextSize(dp(10));p.setTypeface(Typeface.DEFAULT_BOLD);c.drawText(label,xx-p.measureText(label)/2,yy+dp(3.5f),p);p.setTypeface(Typeface.DEFAULT);}
    /**
     * The parent is told not to intercept, so drags pan the map instead of scrolling a container.
     * A one-finger move converts the pixel delta to degrees with the same factors as x() and y(),
     * and latitude is clamped to ±80. Releasing calls explore() again, so the delay counts from
     * the lift.
     */
    @Override public boolean onTouchEvent(MotionEvent e){zoom.onTouchEvent(e);int a=e.getActionMasked();if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(true);if(a==MotionEvent.ACTION_DOWN){touching=true;lastX=e.getX();lastY=e.getY();return true;}if(a==MotionEvent.ACTION_MOVE&&!zoom.isInProgress()&&e.getPointerCount()==1){lon-=(e.getX()-lastX)/(scale*Math.cos(Math.toRadians(lat)));lat+=(e.getY()-lastY)/scale;lat=Math.max(-80,Math.min(80,lat));explore();invalidate();}lastX=e.getX();lastY=e.getY();if(a==MotionEvent.ACTION_UP||a==MotionEvent.ACTION_CANCEL){touching=false;explore();if(getParent()!=null)getParent().requestDisallowInterceptTouchEvent(false);if(a==MotionEvent.ACTION_UP)performClick();}return true;}
    @Override public boolean performClick(){super.performClick();return true;}}
