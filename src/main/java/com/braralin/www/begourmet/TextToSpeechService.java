/*
 * Collects the strings passed with each start command and, once the speech engine has initialised,
 * queues them all for speaking in order. Starts that arrive before initialisation are buffered in
 * the list and spoken from onInit. Later starts are spoken straight away, after whatever is still
 * playing. The service stops itself when the engine fails to start, when it is asked to speak with
 * nothing buffered, on any utterance error, or when the most recently queued utterance finishes.
 */
package com.braralin.www.begourmet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.ArrayList;

/**
 * Speaks the texts of a notification (extra "text", an ArrayList of String, as MyNotificationManager
 * sends them) with Android's TextToSpeech, one after the other, then stops itself.
 */
public class TextToSpeechService extends Service implements TextToSpeech.OnInitListener {
    private TextToSpeech textToSpeech;
    private final ArrayList<String> texts = new ArrayList<>();
    /**
     * Set only after onInit reports success; until then onStartCommand just buffers texts.
     */
    private boolean ready = false;
    /**
     * Counter used as the utterance id. After each batch it equals the id of the last text queued,
     * which onDone compares against.
     */
    private int queued = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        textToSpeech = new TextToSpeech(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing extra adds nothing, and the start then only triggers speak if
        // the engine is ready.
        ArrayList<String> text = intent != null ? intent.getStringArrayListExtra("text") : null;
        if (text != null)
            texts.addAll(text);
        // Texts that arrive before initialisation wait in the list until onInit calls speak.
        if (ready)
            speak();
        return START_NOT_STICKY;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) {
            stopSelf();
            return;
        }
        ready = true;
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                // With three texts queued, the ids are "1", "2" and "3" and queued is 3, so only
                // the third completion stops the service. If more texts are queued before it ends,
                // queued grows and the earlier last id no longer matches.
                if (utteranceId.equals(String.valueOf(queued)))
                    stopSelf();
            }

            @Override
            public void onError(String utteranceId) {
                stopSelf();
            }
        });
        speak();
    }

    private void speak() {
        // Also reached from onInit when no start has delivered any text, so the service stops at
        // once.
        if (texts.isEmpty()) {
            stopSelf();
            return;
        }
        // Each text is queued once, after those still being spoken; the last one queued stops the service when done.
        for (String text : texts)
            textToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null, String.valueOf(++queued));
        texts.clear();
    }

    @Override
    public void onDestroy() {
        if (textToSpeech != null) {
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
