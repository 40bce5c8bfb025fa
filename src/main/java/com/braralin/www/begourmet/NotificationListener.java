/*
 * Registers an NLServiceReceiver for the app's own broadcast action while the notification
 * listener service runs. Each posted status-bar notification is also rebroadcast to this package
 * under a separate action.
 */
package com.braralin.www.begourmet;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.concurrent.Semaphore;

/**
 * Notification listener service that registers the NLServiceReceiver.
 */
public class NotificationListener extends NotificationListenerService {
    /**
     * Created in onCreate with the application context and registered there.
     */
    public NLServiceReceiver nlServiceReciver;
    Context context;
    private String TAG = this.getClass().getSimpleName();
    static Semaphore sem = new Semaphore(0);

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        nlServiceReciver = new NLServiceReceiver(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.braralin.www.begourmet");
        // On API 33 and later the receiver is registered as not exported, so only this app's
        // broadcasts reach it; older releases take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(nlServiceReciver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(nlServiceReciver, filter);
        }
    }


    @Override
    public IBinder onBind(Intent intent){
        return super.onBind(intent);
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // This action differs from the one filtered in onCreate, so NLServiceReceiver does not
        // receive this broadcast.
        Intent i = new Intent("com.kpbird.nlsexample.NOTIFICATION_LISTENER_EXAMPLE");
        i.setPackage(getPackageName());
        // The extra names the posting package, or is empty when sbn is null.
        i.putExtra("notification_event", "onNotificationPosted :" + (sbn!=null? sbn.getPackageName():"") + "n");
        sendBroadcast(i);
    }

    /**
     * Removed notifications are ignored.
     */
    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
}
