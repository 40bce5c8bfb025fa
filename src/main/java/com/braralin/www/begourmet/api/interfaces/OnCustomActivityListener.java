/*
 * Hooks an activity implements for popup, banner and silent push notifications, silent refreshes,
 * QR code refreshes, a closed order by ID, a close request carrying a raw JSONObject, a full
 * reload and a dialog to show. Implementers must provide all nine, since none has a default body.
 */
package com.braralin.www.begourmet.api.interfaces;

import com.braralin.www.begourmet.api.QRCode;
import com.braralin.www.begourmet.api.entities.CustomDialog;
import com.braralin.www.begourmet.api.entities.UserNotification;

import org.json.JSONObject;

public interface OnCustomActivityListener {

    public void orderClosed(int orderRequestID);

    public void onPushPopupNotification(UserNotification userNotification);

    public void onPushBannerNotification(UserNotification userNotification);

    public void onPushSilentNotification(UserNotification userNotification);

    public void onSilentRefresh(UserNotification userNotification);

    public void onRefreshQrCode(QRCode qrCode);

    public void onIntentClose(JSONObject userNotification);

    public void onHardReload();

    public void showDialog(CustomDialog customDialog);
}
