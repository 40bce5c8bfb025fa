/*
 * Shows the notification banner layout as a standalone activity and keeps a Resources handle; it
 * reads no intent extras and sets no listeners.
 */
package com.braralin.www.begourmet.ui;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braralin.www.begourmet.R;
import com.braralin.www.begourmet.api.Session;
import com.braralin.www.begourmet.api.entities.User;

public class NotificationPopup extends AppCompatActivity {
    
    private AlertDialog alertDialog;
    private Session session;
    private User user;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_banner);
        res = getResources();
    }
}
