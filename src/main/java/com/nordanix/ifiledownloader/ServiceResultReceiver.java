/*
 * A ResultReceiver subclass that hands each result code and Bundle to one callback object. The
 * tests put the receiver itself into the job's intent, while the callback stays with whoever set
 * it.
 */
package com.nordanix.ifiledownloader;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries DownloadJobService results back to the screen that enqueued the work. Results are
 * delivered on the Handler's thread and handed to the Receiver set with setReceiver.
 */
public class ServiceResultReceiver extends ResultReceiver {
    private Receiver mReceiver;

    public ServiceResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // With no callback set, or after setReceiver(null), results are dropped.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
