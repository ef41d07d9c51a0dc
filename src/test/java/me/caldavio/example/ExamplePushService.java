package me.caldavio.example;

import android.app.IntentService;
import android.content.Intent;

import me.caldavio.Caldavio;

/**
 * The example app's push service: hands each push (sender_id, text) to the library.
 */
public class ExamplePushService extends IntentService {
    public ExamplePushService() {
        super("ExamplePushService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Caldavio.getInstance().recievedNotification(intent.getExtras(), this, android.R.drawable.stat_notify_chat);
    }
}
