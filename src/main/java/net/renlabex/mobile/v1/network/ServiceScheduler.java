package net.renlabex.mobile.v1.network;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.utils.IntentRequest;

/**
 *
 * Clase Singleton encargada de planificar la ejecución de las intent
 * services basándose en el estado actual de la conexión.
 *
 * Si hay conexión, el servicio se dispara enseguida o con un pequeño retardo mediante una alarma.
 * Si no hay conexión, el servicio se encola y se programa su reintento con un retardo que
 * depende de la cantidad de reintentos ya realizados.
 *
 */
public class ServiceScheduler {

    protected static final String TAG =  ServiceScheduler.class.getSimpleName();

    private static ServiceScheduler _instance;
    /**
     * Indexed by the request's retry count, so only counts 0 to 4 are valid. A count of 2 waits
     * 50000 ms.
     */
    private static final int[] retryDelays = { 10000, 30000, 50000, 80000, 120000 }; // 10, 30, 50, 80 y 120 segundos

    private int lastRequestId = -1;

    private ConcurrentLinkedQueue<IntentRequest> pendingServices;
    private AlarmManager alarmManager;

    private ServiceScheduler() {
        // Instanciamos la Cola de Servicios
        pendingServices = new ConcurrentLinkedQueue<IntentRequest>();
        alarmManager = ((AlarmManager)App.getInstance().getSystemService(Context.ALARM_SERVICE));

    }

    public static synchronized ServiceScheduler getInstance() {
        if (_instance == null) {
            _instance = new ServiceScheduler();
        }
        return _instance;
    }

    /**
     * Duplicates are ignored according to isQueued. When online, non-cancelable requests start at
     * once and cancelable ones go through a one-second alarm. When offline, the request is queued
     * with a retry alarm only while its retries are below 5, the length of retryDelays. Otherwise
     * it is neither queued nor scheduled.
     */
    public void launchService(IntentRequest intentRequest) {
        Log.d(TAG, "launchService intent: " + intentRequest.getIntentId() );

        if(isQueued(intentRequest)) {
            return; // Si ya está encolado, no hacemos nada más.
        }

        if (ConnectivityState.getInstance().refresh()) {
            Log.d(TAG, "launchService, isConnectedNow OK" );

            if(!intentRequest.isCancelable()) {
                Log.d(TAG, "start now intent");
                startServiceNow( intentRequest );
            } else {
                Log.d(TAG, "delayed intent");
                scheduleDelayed( intentRequest );
            }
        } else {
            Log.d(TAG, "launchService, NOT ConnectedNow, retry: " + intentRequest.getRetries());
            if (intentRequest.getRetries() < 5) {
                scheduleRetry( intentRequest );
            }
        }

    }

    /**
     * Only single-attempt requests not yet marked stored can count as duplicates. A request queued
     * through addToQueue is marked stored, so it is never skipped here.
     */
    private boolean isQueued(IntentRequest intentRequest) {
        return (intentRequest.getMaxAttempts() == 1
             && !intentRequest.isStored()
             && pendingServices.contains(intentRequest));
    }

    public void scheduleRetry(IntentRequest intentRequest) {

        Log.d(TAG, "retryService ID: " + intentRequest.getIntentId() );

        addToQueue(intentRequest);

        Intent alarmIntent = new Intent("net.renlabex.broadcast.alarm.services");
        Intent intentservice = intentRequest.getIntent();
        int retries = intentRequest.getRetries();

        int intentId = intentRequest.getIntentId();

        alarmIntent.putExtra("intentservice", intentservice);

        // Using request code intentId with FLAG_CANCEL_CURRENT replaces any earlier alarm with the
        // same action and id. A request therefore has at most one pending alarm.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(App.getInstance(), intentId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + retryDelays[retries], alarmPendingIntent);

    }

    /*
     * Agrega un IntentService a la cola de pendientes y lo marca como guardado.
     * No se agregan si ya existe en la cola
     */
    public void addToQueue(IntentRequest intentRequest) {
        if ( !pendingServices.contains(intentRequest) ) {
            pendingServices.add(intentRequest);
            intentRequest.setStored(true);
        }
    }

    /*
     * Remueve un IntentService de la cola de pendientes.
     * No hace nada si no está en la cola
     */
    public void removeFromQueue(IntentRequest intentRequest) {
        if ( pendingServices.contains(intentRequest) ) {
            pendingServices.remove(intentRequest);
        }
    }

    public void startServiceNow(IntentRequest intentRequest) {
        App.getInstance().startService(intentRequest.getIntent());
        // The stored flag stays true after the request leaves the queue.
        removeFromQueue(intentRequest);
    }

    public void scheduleDelayed(IntentRequest intentRequest) {

        int intentId = intentRequest.getIntentId();
        // This request is not queued, so cancelAllAlarms does not reach this alarm.
        Intent alarmIntent = new Intent("net.renlabex.broadcast.alarm.services");

        alarmIntent.putExtra( "intentservice", intentRequest.getIntent());

        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(App.getInstance(), intentId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 1000, alarmPendingIntent);

    }

    /**
     * Gives every queued request the full retry schedule again and sets its first retry alarm,
     * since cancelAllAlarms took the earlier one. The log line is written once per request.
     */
    public void resetCancelled () {
        for (IntentRequest intentRequest: pendingServices) {
            intentRequest.setRetries(0);
            Log.d(TAG, "resetCancelledServices");
            scheduleRetry(intentRequest);
        }
    }

    public void cancelAllAlarms() {
        for (IntentRequest intentRequest: pendingServices) {

            Intent alarmIntent = new Intent("net.renlabex.broadcast.alarm.services");
            Intent intentservice = intentRequest.getIntent();

            int intentId = intentRequest.getIntentId();

            alarmIntent.putExtra("intentservice", intentservice);

            // Rebuilding a PendingIntent with the same action and request code matches the
            // scheduled one, so cancel removes it. The queue itself is left unchanged.
            PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(App.getInstance(), intentId, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.cancel(alarmPendingIntent);
        }
    }

}
