/*
 * Builds and posts the app's status-bar notifications, and can loop the alarm sound. The
 * constructor creates a high-importance channel on Android O and later. showSmallNotification
 * configures and registers that channel on each call, builds the notification with
 * NotificationCompat or the platform builder depending on the OS version, posts it, and can hand
 * the message to TextToSpeechService. The static counter is shared by all instances and supplies
 * both PendingIntent request codes and notification IDs.
 */
package com.braralin.www.begourmet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import com.braralin.www.begourmet.api.entities.UserNotification;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

class MyNotificationManager {
    private Context mCtx;
    /**
     * Because the counter is static, its sequence continues across instances. Distinct request
     * codes keep each PendingIntent from being matched to an earlier one that carries different
     * extras.
     */
    private static int ID_SMALL_NOTIFICATION = 1;
    private NotificationChannel androidChannel;
    TextToSpeech textToSpeech;

    public MyNotificationManager(Context mCtx) {
        this.mCtx = mCtx;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidChannel = new NotificationChannel("com.braralin.www.begourmet",
                    "ANDROID CHANNEL", NotificationManager.IMPORTANCE_HIGH);
        }
    }

    /**
     * Convenience overload that never triggers text-to-speech.
     */
    public Notification showSmallNotification(String tag, String title, String message, UserNotification userNotification, Intent intent, Integer flags, Integer priority) {
        return showSmallNotification(tag, title, message, userNotification, intent, flags, priority, false);
    }

    public Notification showSmallNotification(String tag, String title, String message, UserNotification userNotification, Intent intent, Integer flags, Integer priority, boolean playSound) {

        PendingIntent resultPendingIntent = null;
        // The request code is the counter's value before the increment, so the notify call below
        // uses the next value. Starting at 1, the PendingIntent gets 1 and the notification ID is
        // 2. Without an intent the counter does not advance, so the notification reuses the
        // previous tag and ID pair and replaces that notification.
        if(intent != null)
            resultPendingIntent = PendingIntent.getActivity(mCtx, ID_SMALL_NOTIFICATION++, intent, PendingIntent.FLAG_IMMUTABLE);

        Gson gson = new Gson();
        // The UserNotification is round-tripped through Gson into an org.json object for the
        // content info. When userNotification is null, toString on the null tree throws, the
        // exception is swallowed, and jsonObject stays null.
        JsonObject jsonTree = userNotification != null ? new JsonParser().parse(gson.toJson(userNotification, UserNotification.class)).getAsJsonObject() : null;
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonTree.toString());
        } catch (Exception ignored) {}

        NotificationCompat.Builder notificationCompat = new NotificationCompat.Builder(mCtx, "com.braralin.www.begourmet");
        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        final Bitmap bmp = BitmapFactory.decodeResource(mCtx.getResources(), R.mipmap.ic_launcher_logo);
        // The alarm ringtone URI is used as the sound on both OS paths.
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

        Notification notification;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel settings are applied before createNotificationChannel on every call.
            androidChannel.enableLights(true);
            androidChannel.enableVibration(true);
            androidChannel.setLightColor(Color.GREEN);
            androidChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationManager.createNotificationChannel(androidChannel);

            // The channel ID ties the notification to the channel above. Priority falls back to
            // PRIORITY_DEFAULT when null, and the content info holds the full serialized
            // UserNotification, or an empty string.
            notificationCompat.setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title)
                    .setWhen(0)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bmp)
                    .setContentText(message)
                    .setPriority(priority != null ? priority : NotificationCompat.PRIORITY_DEFAULT)
                    .setContentInfo(jsonObject != null ? jsonObject.toString() : "")
                    .setSound(notificationSound)
                    .setChannelId("com.braralin.www.begourmet");

            if(playSound)
                notificationCompat.setNotificationSilent();

            if (resultPendingIntent != null)
                notificationCompat.setContentIntent(resultPendingIntent);

            notification = notificationCompat.build();

            // Caller-supplied flag bits are OR'd onto the flags set by the builder; a null, zero
            // or negative value adds nothing.
            if (flags != null && flags > 0)
                notification.flags |= flags;

        } else {
            // Before O, priority is fixed at PRIORITY_HIGH whatever the argument is. The vibration
            // pattern waits 0 ms, vibrates for 500 ms and pauses for 1000 ms, and the content info
            // shows only the department ID.
            Notification.Builder builder = new Notification.Builder(mCtx)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setTicker(title)
                    .setWhen(0)
                    .setContentTitle(title)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setLargeIcon(bmp)
                    .setContentText(message)
                    .setVibrate(new long[]{0, 500, 1000})
                    .setSound(notificationSound)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentInfo(userNotification != null && userNotification.payload != null && userNotification.payload.departmentID != null ? userNotification.payload.departmentID.toString() : "");

            if(playSound)
                notificationCompat.setNotificationSilent();

            if (resultPendingIntent != null)
                builder.setContentIntent(resultPendingIntent);

            notification = builder.build();

            if (flags != null && flags > 0)
                notification.flags |= flags;
        }

        notificationManager.notify(tag, ID_SMALL_NOTIFICATION, notification);

        // When requested, the message text is sent to TextToSpeechService as a one-element list in
        // the "text" extra.
        if(playSound) {
            Intent sIntent = new Intent(mCtx, TextToSpeechService.class);
            ArrayList<String> text = new ArrayList<>();
            text.add(message);
            sIntent.putStringArrayListExtra("text", text);
            mCtx.startService(sIntent);
        }

        return notification;
    }

    /**
     * Loops the alarm sound until the player is stopped. It is prepared asynchronously, so the
     * listener is set before preparation starts.
     */
    public void runSound(Context context) throws IOException {
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        MediaPlayer mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setDataSource(context, notificationSound);
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        mMediaPlayer.setLooping(true);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mMediaPlayer.seekTo(0);
                mMediaPlayer.start();
            }
        });
        mMediaPlayer.prepareAsync();
    }
}
