package me.caldavio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import me.caldavio.example.ExamplePushService;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.stub.StubChatServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * One test for each job of the library, then the errors that the jobs rest on.
 */
public class JobsTest extends ChatTestBase {

    @Test
    public void identifiesTheAppAndItsUserOncePerChange() throws Exception {
        Caldavio.getInstance().setUserId("ext-7");
        Caldavio.getInstance().setUserEmail("ann@example.com");
        Caldavio.getInstance().regDeviceId("token-1");
        openConnectedChat();
        final String user = User.getInstance().getId();
        assertEquals("Caldavio", Partner.getInstance().getAppName());
        final Map<String, String> params = new HashMap<>();
        params.put("email", "ann@example.com");
        params.put("ext-id", "ext-7");
        waitFor("token and params", new Callable<Boolean>() {
            public Boolean call() {
                return "token-1 android company 1".equals(stub.deviceTokens.get(user)) && params.equals(stub.specParams.get(user + "/1"));
            }
        });

        Caldavio.getInstance().regDeviceId("token-2");
        Caldavio.getInstance().setUserEmail("ann+work@example.com");
        Caldavio.getInstance().sendUserParams();
        params.put("email", "ann+work@example.com");
        waitFor("the changed token and params", new Callable<Boolean>() {
            public Boolean call() {
                return "token-2 android company 1".equals(stub.deviceTokens.get(user)) && params.equals(stub.specParams.get(user + "/1"));
            }
        });
    }

    @Test
    public void opensTheChatAndSendsTheInfoLineUnlisted() throws Exception {
        Caldavio.getInstance().showChat("Pixel, Android 15");
        ActivityController<CaldavioActivity> chat = Robolectric.buildActivity(CaldavioActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertEquals("Connecting…", status(chat).getText().toString());
        assertEquals(0xFFFF8800, ((ColorDrawable) status(chat).getBackground()).getColor());
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.editText).getVisibility());
        assertEquals("Send", ((Button) chat.get().findViewById(R.id.send)).getText().toString());
        assertEquals(View.VISIBLE, chat.get().findViewById(R.id.list_empty_view_text1).getVisibility());

        waitFor("Connected", connected(chat));
        assertEquals(0xFF00FF00, ((ColorDrawable) status(chat).getBackground()).getColor());
        waitFor("the info line on the server", new Callable<Boolean>() {
            public Boolean call() {
                return stubThread().messages.size() == 1;
            }
        });
        assertTrue(stubThread().messages.get(0).get("text").getAsString().endsWith(":Pixel, Android 15"));
        assertEquals(0, list(chat).getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, status(chat).getVisibility());
    }

    @Test
    public void sendsAMessageThatTurnsDeliveredThenSeen() throws Exception {
        final ActivityController<CaldavioActivity> chat = openConnectedChat();
        EditText text = (EditText) chat.get().findViewById(R.id.editText);
        Button send = (Button) chat.get().findViewById(R.id.send);
        assertEquals(R.drawable.caldavio_send_disabled, shadowOf(send.getBackground()).getCreatedFromResId());
        text.setText("Where is my order?");
        assertEquals(R.drawable.caldavio_send, shadowOf(send.getBackground()).getCreatedFromResId());

        synchronized (stub) { // the server answers once the message is seen listed as sent
            send.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("", text.getText().toString());
            assertEquals("Where is my order?", rowText(chat, 0, R.id.msgOut));
            assertEquals("sent", rowText(chat, 0, R.id.status));
        }
        waitFor("delivered", rowIs(chat, R.id.status, "delivered"));
        assertEquals("Where is my order?", stubThread().messages.get(0).get("text").getAsString());

        operator("GET", null);
        waitFor("seen", rowIs(chat, R.id.status, "seen"));
    }

    @Test
    public void receivesAMessageAndSendsTheReadReceipt() throws Exception {
        ActivityController<CaldavioActivity> chat = openConnectedChat();
        operator("POST", "text=How can we help?");
        waitFor("the answer listed", rowIs(chat, R.id.msg, "How can we help?"));
        View row = list(chat).getAdapter().getView(0, null, list(chat));
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof BitmapDrawable);
        assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
        waitFor("the read receipt", new Callable<Boolean>() {
            public Boolean call() {
                return stubThread().messages.get(0).get("status").getAsInt() == 2;
            }
        });
    }

    @Test
    public void wrongKeyShowsDisconnectedAndTheRetryDialogThatCloses() throws Exception {
        Caldavio.getInstance().setApikey("wrong-key");
        final ActivityController<CaldavioActivity> chat = openChat();
        DialogFragment dialog = waitForRetryDialog(chat);
        assertEquals(0xFFFF0000, ((ColorDrawable) status(chat).getBackground()).getColor());
        dialog.getDialog().findViewById(R.id.retry_no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(chat).getChildFragmentManager().findFragmentByTag("caldavio_presentation"));
        assertEquals("Disconnected", status(chat).getText().toString());
    }

    @Test
    public void serverDownThenBackRetryConnects() throws Exception {
        System.setProperty("caldavio.server", "127.0.0.1:1");
        ActivityController<CaldavioActivity> chat = openChat();
        DialogFragment dialog = waitForRetryDialog(chat);
        System.setProperty("caldavio.server", server);
        dialog.getDialog().findViewById(R.id.retry_yes).performClick();
        waitFor("Connected", connected(chat));
    }

    @Test
    public void socketClosedByTheServerReconnects() throws Exception {
        final ActivityController<CaldavioActivity> chat = openConnectedChat();
        final StubChatServer.Socket dropped = stub.sockets.get(0);
        synchronized (stub) {
            dropped.close(fi.iki.elonen.NanoWSD.WebSocketFrame.CloseCode.GoingAway, "restart", false);
        }
        waitFor("the socket reopened", new Callable<Boolean>() {
            public Boolean call() {
                return stub.sockets.size() == 1 && stub.sockets.get(0) != dropped && Thread.getInstance().isSocketOpen();
            }
        });
        operator("POST", "text=Still here");
        waitFor("a message over the new socket", rowIs(chat, R.id.msg, "Still here"));
    }

    @Test
    public void keepsTheChatWhenTheScreenIsLeftAndReopened() throws Exception {
        ActivityController<CaldavioActivity> chat = openConnectedChat();
        ((EditText) chat.get().findViewById(R.id.editText)).setText("Keep me");
        chat.get().findViewById(R.id.send).performClick();
        waitFor("delivered", rowIs(chat, R.id.status, "delivered"));
        int threads = stub.threads.size();
        int listeners = listeners();
        chat.pause().stop().destroy();
        assertEquals(listeners - 1, listeners());
        SharedPreferences sp = app.getSharedPreferences("com.caldavio.caldavioLib", Context.MODE_PRIVATE);
        assertTrue(sp.contains("Partner") && sp.contains("Thread") && sp.contains("User"));
        Thread.getInstance().setId(0);
        Thread.getInstance().getMessages().clear();
        User.getInstance().setId(""); // restored from the preferences, with the partner still verified

        synchronized (stub) { // the server answers once the restored chat is seen
            chat = Robolectric.buildActivity(CaldavioActivity.class, new Intent(app, CaldavioActivity.class)).setup();
            assertEquals("Updating…", status(chat).getText().toString());
            assertEquals("Keep me", rowText(chat, 0, R.id.msgOut));
            assertEquals("Keep me", Thread.getInstance().getLastSended().getText());
        }
        waitFor("Connected", connected(chat));
        assertEquals(threads, stub.threads.size());
        assertEquals(1, list(chat).getAdapter().getCount());
    }

    @Test
    public void pushWithTheSocketClosedPostsANotificationWithTheStoredAvatar() throws Exception {
        OutputStream out = app.openFileOutput("9.png", Context.MODE_PRIVATE);
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", out);
        out.close();
        Notification n = push("9", "Your order has shipped");
        assertEquals("Caldavio", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your order has shipped", n.extras.getString(Notification.EXTRA_TEXT));
        Bitmap icon = ((BitmapDrawable) n.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(30, icon.getWidth());
        assertEquals(20, icon.getHeight());
        assertEquals(CaldavioActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void pushWithTheSocketOpenPostsNothing() throws Exception {
        openConnectedChat();
        assertNull(push("9", "Hello"));
    }

    @Test
    public void uploadsTheAvatarAndShowsTheSendersCroppedToACircle() throws Exception {
        final ActivityController<CaldavioActivity> chat = openConnectedChat();
        final File image = new File(app.getFilesDir(), "me.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        Caldavio.getInstance().saveNewAvatar(image.getPath());
        final String user = User.getInstance().getId();
        waitFor("the avatar uploaded", new Callable<Boolean>() {
            public Boolean call() {
                return stub.avatars.containsKey(user);
            }
        });
        assertArrayEquals(Files.readAllBytes(image.toPath()), stub.avatars.get(user));

        final String support = stub.companies.get(0).supportId;
        synchronized (stub) {
            stub.avatars.put(support, stub.avatars.get(user));
            stub.avatarVersions.put(support, stub.avatarVersions.containsKey(support) ? stub.avatarVersions.get(support) + 1 : 1);
        }
        operator("POST", "text=Hi, I am Bob");
        waitFor("the sender's avatar, downloaded, saved and cropped", new Callable<Boolean>() {
            public Boolean call() {
                if (list(chat).getAdapter().getCount() == 0) {
                    return false;
                }
                View row = list(chat).getAdapter().getView(0, null, list(chat));
                Bitmap avatar = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap();
                return avatar.getWidth() == 20 && avatar.getHeight() == 20 && new File(app.getFilesDir(), support + ".png").exists();
            }
        });
    }

    private static int listeners() throws Exception {
        Field changes = Thread.class.getDeclaredField("changes");
        changes.setAccessible(true);
        return ((PropertyChangeSupport) changes.get(Thread.getInstance())).getPropertyChangeListeners().length;
    }

    private Notification push(String senderId, String text) {
        Bundle extras = new Bundle();
        extras.putString("sender_id", senderId);
        extras.putString("text", text);
        ExamplePushService service = Robolectric.setupService(ExamplePushService.class);
        Caldavio.getInstance().recievedNotification(extras, service, android.R.drawable.stat_notify_chat);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private DialogFragment waitForRetryDialog(final ActivityController<CaldavioActivity> chat) throws Exception {
        waitFor("Disconnected and the retry dialog", new Callable<Boolean>() {
            public Boolean call() {
                return status(chat).getText().toString().equals("Disconnected")
                        && fragment(chat).getChildFragmentManager().findFragmentByTag("caldavio_presentation") != null;
            }
        });
        return (DialogFragment) fragment(chat).getChildFragmentManager().findFragmentByTag("caldavio_presentation");
    }

    private static Callable<Boolean> rowIs(final ActivityController<CaldavioActivity> chat, final int view, final String text) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return list(chat).getAdapter().getCount() > 0 && text.equals(rowText(chat, 0, view));
            }
        };
    }

    private static String rowText(ActivityController<CaldavioActivity> chat, int position, int view) {
        return ((TextView) list(chat).getAdapter().getView(position, null, list(chat)).findViewById(view)).getText().toString();
    }
}
