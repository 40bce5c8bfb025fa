/*
 * Relays activity-level events to one registered OnCustomActivityListener: reloads, QR code
 * refreshes, notifications, dialogs, intent closing and order closing. Each public method forwards
 * its argument unchanged to the matching callback and does nothing while no listener is set, so
 * callers can fire events before registration without checking.
 */
package com.braralin.www.begourmet.api.listeners;

import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.UserNotification;
import com.braralin.www.begourmet.api.interfaces.OnCustomActivityListener;

import org.json.JSONObject;

public class CustomActivityListener {
    private OnCustomActivityListener activityListener;

    /**
     * Only one listener is held: setting another replaces it, and setting null turns every relay
     * into a no-op.
     */
    public void setOnActivityListener(OnCustomActivityListener activityListener)
    {
        this.activityListener = activityListener;
    }

    public void hardReload()
    {
        if (activityListener != null) activityListener.onHardReload();
    }

    public void refreshQrCode(QRCode qrCode)
    {
        if (activityListener != null) activityListener.onRefreshQrCode(qrCode);
    }

    public void silentRefresh(UserNotification notification)
    {
        if (activityListener != null) activityListener.onSilentRefresh(notification);
    }

    public void intentClose(JSONObject postData)
    {
        if (activityListener != null) activityListener.onIntentClose(postData);
    }

    public void pushBannerNotification(UserNotification notification)
    {
        if (activityListener != null) activityListener.onPushBannerNotification(notification);
    }

    public void pushSilentNotification(UserNotification payload)
    {
        if (activityListener != null) activityListener.onPushSilentNotification(payload);
    }

    public void pushPopupNotification(UserNotification notification)
    {
        if (activityListener != null) activityListener.onPushPopupNotification(notification);
    }

    public void showDialog(CustomDialog dialog)
    {
        if (activityListener != null) activityListener.showDialog(dialog);
    }

    /**
     * The order id is a primitive int, so unlike the other relays this one has no null argument
     * case.
     */
    public void orderClosed(int orderId)
    {
        if (activityListener != null) activityListener.orderClosed(orderId);
    }
}
