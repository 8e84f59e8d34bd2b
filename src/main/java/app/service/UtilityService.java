/*
 * Runs the core manager's push registration on a background thread each time the service is
 * started, then stops the service. onCreate builds a Worker and keeps it in a static field.
 * onStart creates a new Worker if that field is null and starts it. The worker's run calls
 * startPushRegistration and then stopSelf, which leads to onDestroy interrupting the worker and
 * clearing the field.
 */
package app.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import app.util.LogUtils;

import com.ixdarel.um.application.NBCApplication;

public class UtilityService extends Service {
    /**
     * Static, so the one Worker reference is shared by every instance of this service, and
     * onCreate replaces it.
     */
    private static Worker worker;

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start this service.
        return null;
    }

    class Worker extends Thread {
        Worker() {
            new Handler();
        }

        void startWorker() {
            start();
        }

        void setActive(boolean value) {
        }

        @Override
        public void run() {
            NBCApplication.getCoreManager().startPushRegistration();
            // Stopped, the service is created again, with a new worker, for the next start.
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        worker = new Worker();
    }

    @Override
    public void onDestroy() {
        Worker worker2 = worker;
        if (!(worker2 == null)) {
            worker2.setActive(false);
            worker.interrupt();
            // Cleared because a Thread can run only once, so the next onStart must build a fresh
            // Worker.
            worker = null;
        }
        LogUtils.info("UMUtilityServices", "UM Service destroyed.");
        super.onDestroy();
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startid) {
        try {
            if (worker == null) {
                worker = new Worker();
            }
            // Starting an already started thread throws IllegalThreadStateException, which the
            // empty catch below swallows, so a repeated start is ignored.
            worker.startWorker();
        } catch (Exception e) {
        }
    }
}
