/*
 * Uploads finished trips in a background job, one at a time, and records a status line for the
 * user. schedule keeps a periodic job and, on request, an extra one-off job; both enter
 * onStartJob, which hands the work to a worker thread. A shared flag lets only one run proceed at
 * a time. Each trip is read from TripStore, sent through Api.call and acknowledged before the next
 * is taken.
 */
package mx.norrilio.radar.offline;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import mx.dalteno.common.Api;

import org.json.JSONObject;

public final class TripSyncService extends JobService {
    /**
     * Static so runs in separate service instances never upload concurrently; cleared in the
     * worker's finally.
     */
    private static final AtomicBoolean BUSY=new AtomicBoolean();
    private volatile Thread worker;

    static void schedule(Context c, boolean expedite){
        JobScheduler js=c.getSystemService(JobScheduler.class);
        ComponentName component=new ComponentName(c,TripSyncService.class);
        // Job 6210 repeats every 15 minutes when any network is up and survives reboots; it is
        // scheduled only when not already pending, so repeated calls keep the existing schedule.
        if(js.getPendingJob(6210)==null)js.schedule(new JobInfo.Builder(6210,component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15*60_000L).setPersisted(true).build());
        // Job 6211 runs once when a network is available and backs off exponentially from 30
        // seconds on retry.
        if(expedite&&js.getPendingJob(6211)==null)js.schedule(new JobInfo.Builder(6211,component).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setBackoffCriteria(30_000L,JobInfo.BACKOFF_POLICY_EXPONENTIAL).build());
    }
    @Override public boolean onStartJob(JobParameters params){
        PassengerBridge.pulse(this);
        if(!BUSY.compareAndSet(false,true)){jobFinished(params,true);return false;}
        worker=new Thread(()->{
            boolean retry=false;
            SyncCredentials credentials=new SyncCredentials(this);
            try(TripStore store=new TripStore(this)){
                JSONObject config=credentials.read();
                // Without stored credentials the run ends without requesting a retry.
                if(config==null)return;
                String token=config.getString("token");
                JSONObject identity=config.getJSONObject("identity");
                // At most ten trips per run; the rest is picked up by the retry.
                for(int sent=0;sent<10&&!Thread.currentThread().isInterrupted();sent++){
                    String id=store.pendingTripId();
                    if(id==null)break;
                    JSONObject payload=store.syncPayload(id);
                    // A trip from another unit aborts the whole run before anything is sent.
                    if(!identity.getString("unit").equals(payload.getString("unit")))throw new Exception("Hay viajes de otra unidad; revisa la vinculación");
                    JSONObject ack=Api.call(token,"trips",payload);
                    // If the job was stopped during the request, the trip is not acknowledged and
                    // stays pending for a later run.
                    if(Thread.currentThread().isInterrupted())return;
                    store.acknowledge(id,ack);
                    credentials.status("Último viaje recibido por DALTENO: "+new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date()));
                }
                retry=store.pendingTripId()!=null;
                if(!retry)credentials.status("DALTENO al día · "+new SimpleDateFormat("dd/MM HH:mm",Locale.getDefault()).format(new Date()));
            }catch(Exception e){
                // Unknown-host and timeout errors are reported as being offline, other errors by
                // their message or a generic text; every failure requests a retry.
                credentials.status(e instanceof UnknownHostException||e instanceof SocketTimeoutException?"Sin conexión; viajes guardados para reintentar":e.getMessage()==null?"Sincronización pendiente; se reintentará":e.getMessage());
                retry=true;
            }finally{
                BUSY.set(false);
                jobFinished(params,retry);
            }
        },"daf-sync");
        worker.start();
        return true;
    }
    /**
     * Interrupting the worker ends the loop before the next trip; returning true asks for the job
     * to run again.
     */
    @Override public boolean onStopJob(JobParameters params){Thread t=worker;if(t!=null)t.interrupt();return true;}
}
