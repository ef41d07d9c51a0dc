package me.caldavio;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import me.caldavio.fragments.CaldavioFragment;
import me.caldavio.model.AvatarManager;
import me.caldavio.model.Message;
import me.caldavio.model.Partner;
import me.caldavio.model.Thread;
import me.caldavio.model.User;
import me.caldavio.stub.StubChatServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the library as an app and Android do, against the stub chat server started in-process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestBase {
    static final String KEY = "key-acme";
    static StubChatServer stub;
    static String server;
    Application app;

    @BeforeClass
    public static void startStub() throws IOException {
        if (stub == null) {
            stub = new StubChatServer(0);
            stub.addCompany(KEY, "Acme");
            stub.start(0, true);
            server = "127.0.0.1:" + stub.getListeningPort();
        }
        System.setProperty("caldavio.server", server);
    }

    /** The library's singletons outlive a test: each test starts as a new install. */
    @Before
    public void newInstall() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Caldavio.getInstance().setContext(app);
        User.getInstance().setId("");
        User.getInstance().setToken("");
        User.getInstance().setTokenWasSent(false);
        Partner.getInstance().setVerified(false);
        Partner.getInstance().setId(0);
        Thread thread = Thread.getInstance();
        if (thread.getmWebSocketClient() != null) {
            thread.setSocketClosingByCommand(true);
            thread.getmWebSocketClient().closeBlocking();
        }
        thread.setId(0);
        thread.setMessages(new ArrayList<Message>());
        thread.setTechInfo("");
        AvatarManager.getInstance().init(app);
        Caldavio.getInstance().setApikey(KEY);
    }

    /** Lets answers still on their way reach this test's screen, not the next test's. */
    @After
    public void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            java.lang.Thread.sleep(30);
        }
    }

    /** The app calls showChat; Android starts the activity that it asked for. */
    ActivityController<CaldavioActivity> openChat() {
        Caldavio.getInstance().showChat();
        Intent intent = shadowOf(app).getNextStartedActivity();
        return Robolectric.buildActivity(CaldavioActivity.class, intent).setup();
    }

    ActivityController<CaldavioActivity> openConnectedChat() throws Exception {
        ActivityController<CaldavioActivity> chat = openChat();
        waitFor("Connected", connected(chat));
        return chat;
    }

    static Callable<Boolean> connected(final ActivityController<CaldavioActivity> chat) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return status(chat).getText().toString().equals("Connected");
            }
        };
    }

    static TextView status(ActivityController<CaldavioActivity> chat) {
        return (TextView) chat.get().findViewById(R.id.caldavio_status);
    }

    static ListView list(ActivityController<CaldavioActivity> chat) {
        return (ListView) chat.get().findViewById(android.R.id.list);
    }

    static CaldavioFragment fragment(ActivityController<CaldavioActivity> chat) {
        return (CaldavioFragment) chat.get().getSupportFragmentManager().findFragmentById(R.id.caldavio_chat);
    }

    StubChatServer.ChatThread stubThread() {
        return stub.threads.get(Thread.getInstance().getId() - 1);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            java.lang.Thread.sleep(20);
        }
    }

    /** Plays the company's support: POST (with a form body) or GET /operator/{thread}. */
    static String operator(String method, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + server + "/operator/" + Thread.getInstance().getId()).openConnection();
        c.setRequestMethod(method);
        if (form != null) {
            c.setDoOutput(true);
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
            out.close();
        }
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
