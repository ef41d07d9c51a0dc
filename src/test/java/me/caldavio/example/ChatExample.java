/*
 * Drives the library end to end in Robolectric against a live chat server. It configures the
 * Caldavio singleton, opens the chat activity that showChat requested, sends a message and an
 * avatar, and waits for a support answer typed through the operator URL. It then destroys the
 * activity, hands a push straight to ExamplePushService and prints the resulting notification.
 * Progress goes to standard output, and the test returns early without failing when the chat does
 * not connect.
 */
package me.caldavio.example;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import me.caldavio.Caldavio;
import me.caldavio.CaldavioActivity;
import me.caldavio.R;
import me.caldavio.model.Message;
import me.caldavio.model.User;
import me.caldavio.network.NetworkRequest;

import static org.robolectric.Shadows.shadowOf;

/**
 * An app embedding the library, run against the chat server that -Dcaldavio.server names:
 * mvn test -Dtest=ChatExample -Dcaldavio.server=127.0.0.1:PORT [-Dexample.apikey=KEY]
 * Robolectric plays Android: it opens the chat screen, types and sends, and hands a push over.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
    /**
     * Shared by every watch call, so a screen is printed only when it differs from the last one
     * printed.
     */
    private String lastScreen = "";

    @Test
    public void chat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Caldavio caldavio = Caldavio.getInstance();
        caldavio.setContext(app);
        caldavio.setApikey(System.getProperty("example.apikey", "demo-key"));
        caldavio.setUserId("customer-42");
        caldavio.setUserEmail("jane@example.com");
        caldavio.regDeviceId("device-token-1");
        caldavio.showChat("Android " + Build.VERSION.RELEASE + ", " + Build.MODEL);

        // Android's part: start the activity that the library asked for.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Robolectric does not launch activities itself, so the Intent that showChat started is
        // taken from the shadow application and run through setup.
        ActivityController<CaldavioActivity> controller = Robolectric.buildActivity(CaldavioActivity.class, intent).setup();
        CaldavioActivity activity = controller.get();
        TextView status = (TextView) activity.findViewById(R.id.caldavio_status);
        // On a timeout, or when the status reads Disconnected, the test only reports whether the
        // caldavio_presentation fragment exists and then returns.
        if (!watch(activity, 15, "(Connected|Disconnected) .*") || status.getText().toString().equals("Disconnected")) {
            System.out.println("retry dialog shown: " + (activity.getSupportFragmentManager().getFragments().get(0)
                    .getChildFragmentManager().findFragmentByTag("caldavio_presentation") != null));
            return;
        }

        File avatar = new File(app.getFilesDir(), "me.png");
        ImageIO.write(new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB), "png", avatar);
        caldavio.saveNewAvatar(avatar.getPath());

        ((TextView) activity.findViewById(R.id.editText)).setText("Hello, my invoice is missing");
        activity.findViewById(R.id.send).performClick();
        System.out.println("sent. Answer as support, then read it (see README):");
        // Matches the stub server's /operator/ route for this thread: a POST stores and pushes a
        // support message, and a GET marks the user's sent messages seen.
        String operator = "http://" + NetworkRequest.getServer() + "/operator/" + me.caldavio.model.Thread.getInstance().getId();
        System.out.println("  curl -d 'text=We are on it' " + operator + " && curl " + operator);
        // Waits, 120 seconds unless example.wait says otherwise, for a support row and the word
        // seen in either order.
        watch(activity, Integer.parseInt(System.getProperty("example.wait", "120")), "(?s).*support:.*seen.*|(?s).*seen.*support:.*");
        // $^ never matches, so this only keeps printing screen changes for 5 seconds.
        watch(activity, 5, "$^");

        // Leave the screen; the push service then gets a push from support.
        controller.pause().stop().destroy();
        // Polls every 50 ms, with no time limit, until the Thread singleton reports its socket
        // closed.
        while (me.caldavio.model.Thread.getInstance().isSocketOpen()) {
            java.lang.Thread.sleep(50);
        }
        String supportId = "1";
        // Ends with the sender id of the last message the user did not send, or "1" if every
        // message is the user's own.
        for (Message m : me.caldavio.model.Thread.getInstance().getMessages()) {
            supportId = m.getSender_id().equals(User.getInstance().getId()) ? supportId : m.getSender_id();
        }
        Intent push = new Intent(app, ExamplePushService.class);
        push.putExtra("sender_id", supportId);
        push.putExtra("text", "Your invoice is on its way");
        ExamplePushService service = Robolectric.buildService(ExamplePushService.class, push).create().get();
        // Called directly rather than through the IntentService worker thread, so it has finished
        // before the notification is read.
        service.onHandleIntent(push);
        // The notification posted under id 1, or null if none was.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        System.out.println(n == null ? "no notification" : "notification: " + n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getString(Notification.EXTRA_TEXT) + " / icon " + size(n.getLargeIcon() != null
                ? ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap() : null)
                + " / opens " + shadowOf(n.contentIntent).getSavedIntent().getComponent().getShortClassName());
    }

    /** Prints the screen whenever it changes, until it matches the pattern or the seconds are up. */
    private boolean watch(CaldavioActivity activity, int seconds, String pattern) throws InterruptedException {
        // Multiplying by 1000L keeps the product a long, so long waits cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs UI work that background threads posted; the real sleep
            // below gives those threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            String screen = screen(activity);
            if (!screen.equals(lastScreen)) {
                System.out.println(screen);
                lastScreen = screen;
            }
            // The wrapper makes the pattern cover whole lines: "(Connected|Disconnected) .*"
            // matches the status line "Connected (#...)" but not a line where Connected appears
            // only mid-line.
            if (screen.matches("(?s)(.*\n)?(" + pattern + ")(\n.*)?")) {
                return true;
            }
            java.lang.Thread.sleep(50);
        }
        return false;
    }

    private static String screen(CaldavioActivity activity) {
        TextView status = (TextView) activity.findViewById(R.id.caldavio_status);
        // The status line shows its text and its background colour as eight hex digits, so a
        // colour of -1 prints #FFFFFFFF; a background that is not a ColorDrawable makes the cast
        // throw.
        StringBuilder s = new StringBuilder("--- screen ---\n")
                .append(status.getVisibility() == View.VISIBLE ? status.getText() + String.format(" (#%08X)",
                        ((ColorDrawable) status.getBackground()).getColor()) : "(status hidden)");
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Each row is inflated afresh by getView(i, null, list). A row with R.id.msg is printed as
        // support with its avatar size and time, and any other row as me with its text, time and
        // status.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView in = (TextView) row.findViewById(R.id.msg);
            if (in != null) {
                Bitmap avatar = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
                s.append("\nsupport: ").append(in.getText()).append(" [avatar ").append(size(avatar)).append("] ")
                        .append(((TextView) row.findViewById(R.id.time)).getText());
            } else {
                s.append("\nme: ").append(((TextView) row.findViewById(R.id.msgOut)).getText()).append(" ")
                        .append(((TextView) row.findViewById(R.id.time)).getText()).append(" ")
                        .append(((TextView) row.findViewById(R.id.status)).getText());
            }
        }
        return s.toString();
    }

    private static String size(Bitmap bitmap) {
        // Gives "none" for a missing bitmap, otherwise width x height such as "48x48".
        return bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight();
    }
}
