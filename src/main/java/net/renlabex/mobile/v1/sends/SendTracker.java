package net.renlabex.mobile.v1.sends;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;

/**
 * Keeps the list of sends and, for each send id, an optional Intent and Runnable. Every change to
 * the list sends a local ACTIVE_SENDS_UPDATE broadcast, and listeners then read getSends(). The
 * public state methods lock on the instance.
 */
public class SendTracker {
    
    public static class SendStatus {
        public boolean inProgress = true;
        public boolean cancelled = false;
        public boolean done = false;
        public boolean failed = false;
        public boolean paused = false;
        public double progress = 0.0;
        public boolean retrying = false;
        public UUID id = null;
    }
    
    // Send tracking
    private ArrayList<SendStatus> sends = null;
    private HashMap<UUID, Intent> pendingIntents = null;
    private HashMap<UUID, Runnable> pendingActions = null;
    
    public SendTracker () {
        sends = new ArrayList<SendStatus>();
        pendingIntents = new HashMap<UUID, Intent>();
        pendingActions = new HashMap<UUID, Runnable>();
    }
    
    // Se utiliza para obtener la lista de los datos de envio para usar en la UI
    // (ej: notificaciones)
    // La instancia de ArrayList retornada no esta sincronizada con la instancia de SendTracker
    // (o sea, su cantidad interna de elementos es fija) pero si esta sincronizado el contenido 
    // (mientras un elemento este en ambas listas, su contenido despues cuando las listas esten 
    // desincronizadas no es confiable). Su utilidad es principalmente iterar sobre los elementos. 
    public synchronized List<SendStatus> getSends () {
        return new ArrayList<SendStatus>(sends);
    }
    
    private synchronized SendStatus findSend (UUID id) {
        for (SendStatus status: sends) {
            // Every entry comes from createSend, which always sets an id.
            if (status.id.equals(id)) {
                return status;
            }
        }
        
        return null;
    }
    
    // Es sincronizado porque si se modifica la lista despues de que un cliente ya agarro un
    // ArrayList desde getSends() entonces ese cliente va a seguir trabajando con una lista
    // "vieja". No es importante que la lista esté actualizada al toke (el elemento YA no
    // existe, esta siendo eliminado), pero si que no se generen errores por concurrencia.
    public synchronized void removeSend (UUID id) {
        // Validamos parametros
        if (id == null) { throw new IllegalArgumentException("id is null"); }
        
        // Recorremos la lista de sends en progreso y si lo encontramos lo eliminamos
        for (int i = 0; i < sends.size(); i++) {
            // Ids are random UUIDs added once each, so stopping at the first match is enough. An
            // id that is not found still triggers a broadcast.
            if (sends.get(i).id.equals(id)) {
                sends.remove(i);
                break;
            }
        }
        
        // Borramos su intent y acciones para aliviar algo de la tension de memoria y evitar futuros casos raros
        if (pendingIntents.containsKey(id)) {
            pendingIntents.remove(id);
        }
        if (pendingActions.containsKey(id)) {
            pendingActions.remove(id);
        }
        
        // Generamos una notificacion broadcast que avise todo el tiron
        broadcastActiveSends();
    }
    
    /**
     * Both checks run on the caller's thread. The removal itself runs later on the main thread.
     */
    public void removeSendAfterDelay (final UUID id, int secs) {
        // Validamos parametros
        if (id == null) { throw new IllegalArgumentException("id is null"); }
        if (secs <= 0) { throw new IllegalArgumentException("secs is <= 0"); }
        
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSend(id);
            }
        }, secs * 1000L); // La duracion debe estar en milisegundos
    }
    
    public synchronized void setPendingIntent (UUID id, Intent intent) {
        // Validamos parametros
        if (id == null) { throw new IllegalArgumentException("id is null"); }
            
        if ((intent == null) && pendingIntents.containsKey(id)) {
            pendingIntents.remove(id);
        }
        else {
            pendingIntents.put(id, intent);
        }
    }
    
    public synchronized void setPendingAction (UUID id, Runnable action) {
        if (id == null) { throw new IllegalArgumentException("id is null"); }
        
        if ((action == null) && pendingActions.containsKey(id)) {
            pendingActions.remove(id);
        }
        else {
            pendingActions.put(id, action);
        }
    }
    
    public synchronized void runPendingAction (UUID id) {
        if (id == null) { throw new IllegalArgumentException("id is null"); }
        
        // The action runs on the caller's thread while the lock is held, so it must not wait on
        // another thread that uses this tracker. Its entry stays in pendingActions unless
        // updateSend removes the send.
        if (pendingActions.containsKey(id)) {
            // Ejecutamos la accion
            Runnable r = pendingActions.get(id);
            r.run();
            
            // La marcamos como Done
            SendStatus status = findSend(id);
            if (status != null) {
                status.done = true;
                updateSend(status);
            }
        }
    }
    
    public synchronized boolean hasPendingAction (UUID id) {
        return ((id != null) & pendingActions.containsKey(id) && pendingActions.get(id) != null);
    }
    
    public synchronized boolean isSendDone (UUID id) {
        // An unknown id also counts as done, because finished sends are removed from the list.
        if (id == null) { return true; } // Sin id, se considera terminado
        
        SendStatus send = findSend(id);
        return (send == null || send.done);
    }
    
    public synchronized void updateSend (SendStatus updatedStatus) {
        if (updatedStatus == null) { throw new IllegalArgumentException("updatedStatus is null"); }
        
        // Read on every call. It must be positive when a failed send is handled, or
        // removeSendAfterDelay throws.
        int hideSendsInSecs = App.getInstance().getResources().getInteger(R.integer.sends_in_progress_auto_remove_in_secs);
        // An id that is not in the list changes nothing, but the broadcast still goes out.
        for (int i = 0; i < sends.size(); i++) {
            if (sends.get(i).id.equals(updatedStatus.id)) {
                sends.set(i, updatedStatus);
                
                // A failed send with no retry stays visible for hideSendsInSecs seconds before it
                // is removed.
                if (!updatedStatus.inProgress && updatedStatus.failed && !updatedStatus.retrying) {
                    // Si completo y fallo sin reintento, programamos su eliminacion
                    removeSendAfterDelay(updatedStatus.id, hideSendsInSecs);
                }
                
                // removeSend broadcasts too, so this path broadcasts twice.
                if (!updatedStatus.inProgress && updatedStatus.done) {
                    // Si termino completamente, lo removemos
                    removeSend(updatedStatus.id);
                }
                
                break;
            }
        }
        
        // Generamos una notificacion broadcast que avise todo el tiron
        broadcastActiveSends();
    }
    
    // Recordar: hay que crear un send antes de actualizar su estado; las actualizaciones
    // (en progreso -> completado) solo se aplican a sends que ya estan en la lista.
    public synchronized UUID createSend () {
        SendStatus ss = new SendStatus();
        ss.inProgress = true;
        ss.cancelled = false;
        ss.failed = false;
        ss.paused = false;
        ss.progress = 0;
        ss.id = UUID.randomUUID();
        sends.add(ss);
        
        // Generamos una notificacion broadcast que avise todo el tiron
        broadcastActiveSends();
        
        return ss.id;
    }
    
    /**
     * The intent carries no extras; receivers read the current list through getSends().
     */
    private void broadcastActiveSends() {
        // Generamos una notificacion broadcast que avise todo el tiron
        Intent intent = new Intent("ACTIVE_SENDS_UPDATE");
        LocalBroadcastManager.getInstance(App.getInstance().getApplicationContext())
            .sendBroadcast(intent);
    }
    
}
