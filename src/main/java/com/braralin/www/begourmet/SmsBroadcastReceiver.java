/*
 * Waits for SMS user-consent broadcasts from Google Play services and reports the outcome to a
 * listener. On success it hands over the consent intent, and on timeout it signals failure.
 */
package com.braralin.www.begourmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * BroadcastReceiver to wait for SMS messages. Should filter Intents on
 * SmsRetriever.SMS_RETRIEVED_ACTION.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set by the owner; while it is null, results are dropped.
     */
    public SmsBroadcastReceiverListener smsBroadcastReceiverListener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent != null && SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                // Play services put a Status here for this action; status codes other than SUCCESS
                // and TIMEOUT are ignored.
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                switch (status.getStatusCode()) {
                    case CommonStatusCodes.SUCCESS:

                        // The caller starts this intent to ask the user for permission to read the
                        // message.
                        Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
                        if (smsBroadcastReceiverListener != null) {
                            smsBroadcastReceiverListener.onSuccess(consentIntent);
                        }
                        break;

                    case CommonStatusCodes.TIMEOUT:
                        if (smsBroadcastReceiverListener!=null)
                            smsBroadcastReceiverListener.onFailure();
                        break;
                }
            }
        }
    }

    /**
     * Callbacks for the two outcomes that onReceive reports.
     */
    public interface SmsBroadcastReceiverListener {
        void onSuccess(Intent intent);

        void onFailure();
    }
}
