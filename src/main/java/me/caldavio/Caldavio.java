/*
 * Gives the host app one shared entry point to the chat library. Setup calls are forwarded to the
 * User, Partner, Thread and AvatarManager singletons. showChat opens CaldavioActivity.
 * recievedNotification turns push extras into a system notification, but only while the chat
 * socket is closed. The Context given to setContext is read by getApplicationName, showCaldavio
 * and the notification code, so it must be set before setApikey or showChat are called.
 */
package me.caldavio;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import me.caldavio.model.AvatarManager;
import me.caldavio.model.Partner;
import me.caldavio.model.User;

/**
 * SINGLETON
 * Entry points of the library.
 */
public class Caldavio {
    /**
     * Host-supplied context. It stays null until setContext runs, or until recievedNotification
     * falls back to its service.
     */
    private  Context context;

    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static Caldavio ourInstance = new Caldavio();

    public static Caldavio getInstance() {
        return ourInstance;
    }

    private Caldavio() {
    }

    public void regDeviceId(String deviceToken){

        User.getInstance().setDeviceToken(deviceToken);

    }

    /**
     * Besides the key, this stores the app's display label, which getApplicationName reads through
     * the context; call setContext first.
     */
    public void setApikey(String apikey){
        Partner.getInstance().setApikey(apikey);
        Partner.getInstance().setAppName(getApplicationName());
    }

    public void setUserId(String userId){

        User.getInstance().setExtId(userId);
    }

    public void setUserEmail(String userEmail){

        User.getInstance().setEmail(userEmail);
    }

    public void sendUserParams(){

        User.getInstance().sendSpecParams();

    }

    public void showChat(){
        showCaldavio();
    }

    /**
     * The extra info is stored on the shared Thread before the activity opens, so the chat screen
     * can pick it up.
     */
    public void showChat(String info){
        me.caldavio.model.Thread.getInstance().setTechInfo(info);
        showCaldavio();
    }



    /**
     * FLAG_ACTIVITY_NEW_TASK lets startActivity work when the stored context is not an Activity,
     * such as an application or service context. User parameters are re-sent on every open.
     */
    private void showCaldavio(){

        Intent i = new Intent(getContext(), CaldavioActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);

        User.getInstance().sendSpecParams();


    }


    public void setContext(Context context) {
        this.context = context;

    }
    /**
     * Reads "sender_id" and "text" from the push extras, and resId becomes the small icon. While
     * the chat socket is open, nothing is posted and the method does nothing.
     */
    public void recievedNotification(Bundle extras, IntentService ctx, int resId){
        if (!me.caldavio.model.Thread.getInstance().isSocketOpen()) {

            NotificationManager mNotificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);


            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                    new Intent(ctx, CaldavioActivity.class), 0);

            /*
            Init avatar pic  manager
             */
            AvatarManager.getInstance().init(ctx.getBaseContext());
            String senderId = extras.getString("sender_id");
            String text = extras.getString("text");


            Intent resultIntent = new Intent(ctx, CaldavioActivity.class);



            /*
            Fall back to the service as context when none was set.
             */
            setContext(getContext()==null?ctx:getContext());

            // The large icon is looked up by sender id, after AvatarManager was initialised with
            // the service's base context just above.
            Bitmap largeIcon = AvatarManager.getInstance().getNotificationAvatarForSender(senderId);

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setLargeIcon(largeIcon)
                            .setSmallIcon(resId)
                            .setContentTitle(getApplicationName())
                                .setStyle(new NotificationCompat.BigTextStyle()
                                        .bigText(text))
                            .setContentText(text)
                            .setAutoCancel(true);



            // This uses the field context rather than ctx. That is why setContext had to run first
            // in this method: it guarantees the field is non-null when no context was set earlier.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            0,
                            resultIntent,
                            PendingIntent.FLAG_ONE_SHOT
                    );

            mBuilder.setContentIntent(resultPendingIntent);



            // The notification LED is blue, with 3000 ms on and 3000 ms off.
            mBuilder.setLights(Color.BLUE, 3000, 3000);
            AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A sound is attached only in normal ringer mode. Silent and vibrate modes fall
            // through with no sound.
            switch (am.getRingerMode()) {


                case AudioManager.RINGER_MODE_NORMAL:
                    /* Play the notification sound */
                    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    mBuilder.setSound(alarmSound);
                    break;
            }



            Notification notification = mBuilder.build();
            // Vibration is added to the built Notification's defaults rather than through the
            // builder.
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            mBuilder.setContentIntent(contentIntent);
            // The fixed id 1 means each new chat notification replaces the previous one instead of
            // stacking.
            mNotificationManager.notify(1, notification);


        }


    }

    public void saveNewAvatar(String pathToImg) {

        AvatarManager.getInstance().saveNewAvatar(pathToImg);
    }


    /**
     * Resolves the label from the application info through the package manager. This throws if no
     * context has been set yet.
     */
    private String getApplicationName(){

        return getContext().getApplicationInfo().loadLabel(getContext().getPackageManager()).toString();

    }

    public Context getContext() {
        return context;
    }

}
