/*
 * A WorkManager job whose only effect each time it runs is to call notifyListeners(true) on the
 * LupaApplication instance and then report success. Construction, the run and stopping are each
 * logged at error level.
 */
package il.co.eltevik.lupagroupa.tools;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import il.co.eltevik.lupagroupa.Loggy;
import il.co.eltevik.lupagroupa.LupaApplication;

public class NetworkStateWorker extends Worker {
    public NetworkStateWorker(
            @NonNull
            Context appContext,
            @NonNull
            WorkerParameters workerParams) {
        super(appContext, workerParams);
        Loggy.error("NetworkStateWorker", "init worker");
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Loggy.error("NetworkStateWorker", "onStopped");
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Loggy.error("NetworkStateWorker", "doWork: start");
        // The cast needs the application object to be a LupaApplication; any other Application
        // class would throw ClassCastException here and fail the run.
        LupaApplication application = ((LupaApplication) getApplicationContext());
        application.notifyListeners(true);
        Loggy.error("NetworkStateWorker", "doWork: end");
        return ListenableWorker.Result.success();
    }
}
